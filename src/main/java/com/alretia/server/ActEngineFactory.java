/*
 * Commons Pool factory that builds ActEngine instances around one shared server engine and
 * actService, giving each a number from a static counter. validateObject judges an engine fit only
 * when its isLoaded flag is true and its isRunning flag is false. The pool calls it on create,
 * borrow and return because ServerConfig turns those tests on.
 */
package com.alretia.server;

import com.alretia.util.SysUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class ActEngineFactory extends BasePooledObjectFactory<ActEngine> {

	/**
	 * Static counter shared by all factories; atomic, so engines created at once get distinct ids.
	 */
	private static final AtomicInteger _id = new AtomicInteger();
	private final NashornScriptEngine _globalEngine;
	private final ScriptObjectMirror _actService;

	public ActEngineFactory(NashornScriptEngine global, ScriptObjectMirror actService) {
		_globalEngine = global;
		_actService = actService;
	}

	@Override
	public ActEngine create() throws Exception {
		// incrementAndGet makes the first engine's id 1, the next 2, and so on across every
		// factory.
		return new ActEngine(_globalEngine, _actService, _id.incrementAndGet());
	}

	@Override
	public void destroyObject(PooledObject<ActEngine> p) throws Exception {
        // The base implementation does nothing, so a destroyed engine is simply dropped.
        super.destroyObject(p);
    }
	
	@Override
    public PooledObject<ActEngine> wrap(ActEngine t) {
		return new DefaultPooledObject<>(t);
	}

	/**
     * 验证Engine已加载且当前不在运行中。
     * 否则返回false。
     */
    @Override
    public boolean validateObject(PooledObject<ActEngine> p) {
		ActEngine ng = p.getObject();
		boolean loaded = SysUtil.toBoolean(ng.get("isLoaded"));
		boolean running = SysUtil.toBoolean(ng.get("isRunning"));
        // A false result makes the pool destroy this engine instead of lending it or keeping it
        // idle.
        return loaded && !running;
    }
}
