/*
 * Wraps a GenericObjectPool of ActEngine built by ActEngineFactory. borrowObject hands out a
 * validated engine, and returnObject wipes the per-request bindings and restores the flags before
 * giving it back.
 */
package com.alretia.server;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ActEnginePool {

	private final GenericObjectPool<ActEngine> enginePool; 
	
	public ActEnginePool(GenericObjectPoolConfig<ActEngine> config, NashornScriptEngine serverEngine, ScriptObjectMirror actService) {
        ActEngineFactory factory = new ActEngineFactory(serverEngine, actService);
        enginePool = new GenericObjectPool<>(factory, config);
    }
	
	public ActEngine borrowObject() throws Exception {
		return enginePool.borrowObject();
	}
	
	public void returnObject(ActEngine engine) {
        // The engine is reset before it goes back, so no other thread can borrow it meanwhile.
        engine.clear();
        // clear() removed both flags, and validateObject on return reads them, so they are
        // restored first.
        engine.set("isLoaded", true);
        engine.set("isRunning", false);
        enginePool.returnObject(engine);
	}
}
