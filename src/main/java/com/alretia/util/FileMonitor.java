/*
 * Watches directories for file changes and evicts changed scripts from JSUtil's source cache, then
 * reloads them. _addMonitor registers a directory, and optionally every subdirectory, with one
 * WatchService. It records each returned WatchKey with its directory in _monitorPath. run blocks
 * on that service and turns each create or modify event into a full path. It passes that path to
 * _undef, which removes and re-reads the cached source only if JSUtil already holds it.
 * _monitorPath is a plain HashMap filled by _addMonitor and read by run.
 */
package com.alretia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMonitor implements Runnable {

    private final WatchService watcher = FileSystems.getDefault().newWatchService();
    /**
     * Maps each registration key back to its directory, because watch events only carry a name
     * relative to that directory.
     */
    private final HashMap<WatchKey, Path> _monitorPath = new HashMap<>();

    /**
     * The constructor declares IOException because initialising the watcher field can throw it.
     */
    public FileMonitor() throws IOException {
    }

    /**
     * Deletions return early, and paths JSUtil never loaded are ignored, so only files already in
     * the cache get evicted and, if reload is true, read again.
     */
    private void _undef (String filepath, WatchEvent.Kind kind, boolean reload) throws Exception {
        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            return;
        }
        // sourceLoaded reads JSUtil's cache directly, so JSUtil.init(true) must have run first;
        // otherwise the exception is caught in run and logged as undef failed.
        if (!JSUtil.sourceLoaded(filepath)) {
            return;
        }
        // 此加载文件存在缓存中，需要移除
        JSUtil.remove(filepath);
        SysUtil.log(1, "FileMonitor", "unload: " + filepath);
        if (!reload) {
            return;
        }
        // 重新加载
        JSUtil.getSource(filepath);
        SysUtil.log(1, "FileMonitor", "reload: " + filepath);
    }

    /**
     * Each registered directory reports create, delete and modify events for its direct entries
     * only, so recursion is needed to cover nested folders.
     */
    public void _addMonitor(File file, boolean deep) throws IOException {
        Path path = file.toPath();
        WatchKey key = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        _monitorPath.put(key, path);
        if (!deep) {
            return;
        }
        // 递归监视子目录
        File[] fs = file.listFiles();
        // Only subdirectories are recursed into; plain files are covered through their parent's
        // key.
        for (File f : fs) {
            if (f.isDirectory()) {
                _addMonitor(f, true);
            }
        }
    }

    @Override
    public void run() {
        for (; ; ) {
            try {
                // take blocks until some registered directory has pending events.
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind kind = event.kind();
                    // OVERFLOW means events were lost and carries no usable file name, so it is
                    // skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    // Deletions are dropped here already, so _undef's own delete check is only
                    // reached by other callers.
                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        continue;
                    }
                    @SuppressWarnings("unchecked") WatchEvent<Path> evt = (WatchEvent<Path>) event;
                    if (_monitorPath.containsKey(key)) {
                        Path path = _monitorPath.get(key);
                        // The event context is a name relative to the watched directory; for
                        // example, a change to a.js under a watched /app/js resolves to
                        // /app/js/a.js.
                        path = path.resolve(evt.context());
                        // The path is normalised with the same FileUtil.getFilePathName that
                        // JSUtil.getSource uses for its cache keys, so lookups match.
                        String filepath = FileUtil.getFilePathName(path.toFile());
                        try {
                            _undef(filepath, kind, true);
                        } catch (Throwable e) {
                            SysUtil.log(3, "FileMonitor", "undef failed: " + filepath);
                        }
                    }
                }
                // reset re-arms the key for further events; if it returns false the directory is
                // no longer watchable and the whole loop, for every directory, ends.
                if (!key.reset()) {
                    break;
                }
            } catch (InterruptedException ex) {
                SysUtil.log(3, "FileMonitor", ex.getMessage());
                break;
            } catch (IOException ex) {
                // An IOException is logged through java.util.logging and the loop continues with
                // the next take.
                Logger.getLogger(FileMonitor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
