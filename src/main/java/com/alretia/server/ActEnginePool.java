package com.alretia.server;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ActEnginePool {

	private final GenericObjectPool<ActEngine> enginePool; 
	
	public ActEnginePool(GenericObjectPoolConfig config, NashornScriptEngine serverEngine, ScriptObjectMirror actService) {
        ActEngineFactory factory = new ActEngineFactory(serverEngine, actService);
        enginePool = new GenericObjectPool(factory, config);
    }
	
	public ActEngine borrowObject() throws Exception {
		return enginePool.borrowObject();
	}
	
	public void returnObject(ActEngine engine) {
        enginePool.returnObject(engine);
        // This reset runs after the engine is already back in the pool, so another thread may
        // borrow it before the flags are restored or while the clear is under way.
        engine.clear();
        // Flags go back after clear() because validation needs isLoaded true and isRunning false.
        engine.set("isLoaded", true);
        engine.set("isRunning", false);
	}
}
