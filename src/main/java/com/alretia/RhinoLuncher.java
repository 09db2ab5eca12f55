/*
 * Starts the server by reading flag/value pairs from the command line and pointing logback at its
 * config file. It then has a Nashorn engine load a JavaScript config that must define
 * riasServerConfig, overrides that object's port and server IDs, and hands control to loader.js.
 */
package com.alretia;

import java.io.IOException;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class RhinoLuncher {

    public static void main(String[] args) throws ScriptException, IOException, NoSuchMethodException {
        String configFile = "config.js";
        String log = "logback.xml";
        int id = 1;
        int portId = 1;

        // Arguments come in pairs, and only the first two characters of each flag are compared, so
        // "-config" matches "-c". An odd count throws on args[++i], and unknown flags silently
        // skip their value.
        for (int i = 0, l = args.length; i < l; i++) {
            String name = args[i].substring(0, 2);
            String value = args[++i];

            if (name.equalsIgnoreCase("-c")) {
                // config file
                configFile = value;
            } else if (name.equalsIgnoreCase("-l")) {
                // log file
                log = value;
            } else if (name.equalsIgnoreCase("-p")) {
                // port ID
                portId = Integer.valueOf(value);
            } else if (name.equalsIgnoreCase("-i")) {
                // server ID
                id = Integer.valueOf(value);
            }
        }
        // This is set before any script runs, so logging started by the config or loader picks up
        // this file.
        System.setProperty("logback.configurationFile", log);

        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        ((Invocable) engine).invokeFunction("load", configFile);
        // The config file must already have defined riasServerConfig, or these evals fail.
        engine.eval("riasServerConfig.portId = " + portId);
        engine.eval("riasServerConfig.serverId = " + id);
        ((Bindings) engine.get("riasServerConfig")).put("configFile", configFile);
        engine.eval("load('loader.js');");
    }
}
