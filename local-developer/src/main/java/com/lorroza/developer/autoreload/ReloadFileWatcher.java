/*
 * Watches the template directory and turns every file or directory create, change or delete into a
 * reload request on the shared ReloadSynchronizer. initializeFileListener must be called once: it
 * builds the observer, registers the listener, takes the baseline snapshot and starts a background
 * monitor. The synchronizer throttles requests, so only events that actually trigger a reload are
 * logged.
 */
package com.lorroza.developer.autoreload;

import com.lorroza.developer.configuration.DevelopmentServerConfiguration;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReloadFileWatcher {

  private static Logger LOG = LoggerFactory.getLogger(ReloadFileWatcher.class);

  private final DevelopmentServerConfiguration configuration;
  private final ReloadSynchronizer synchronizer;
  /**
   * Stays null until initializeFileListener runs.
   */
  private FileAlterationObserver observer;

  @Inject
  public ReloadFileWatcher(DevelopmentServerConfiguration configuration, ReloadSynchronizer synchronizer) {
    this.configuration = configuration;
    this.synchronizer = synchronizer;
  }

  public void initializeFileListener() throws Exception {
    // A "/" child resolves to the template directory itself.
    File directory = new File(this.configuration.getFilesystemConfiguration().getTemplatePath().toFile(), "/");

    this.observer = new FileAlterationObserver(directory);
    this.observer.addListener(new FileAlterationListener() {
      // Poll start and stop carry no change, so they are ignored.
      public void onStop(FileAlterationObserver observer) { }
      public void onStart(FileAlterationObserver observer) { }
      public void onFileDelete(File file) {
        handleEvent(file);
      }

      public void onFileCreate(File file) {
        handleEvent(file);
      }

      public void onFileChange(File file) {
        handleEvent(file);
      }

      public void onDirectoryDelete(File directory) {
        handleEvent(directory);
      }

      public void onDirectoryCreate(File directory) {
        handleEvent(directory);
      }

      public void onDirectoryChange(File directory) {
        handleEvent(directory);
      }
    });
    // Records the current tree as the baseline, so files already present do not fire create events
    // on the first poll.
    observer.initialize();

    // The monitor checks the tree every 500 ms on its own thread and calls the listener above for
    // each difference it finds.
    FileAlterationMonitor monitor = new FileAlterationMonitor(500, new FileAlterationObserver[] { this.observer });
    monitor.start();
  }

  /**
   * One save can fire several events, such as a file change plus its directory change. Each of
   * them calls reload, but only the first inside the throttle window returns true, so a reload is
   * logged once. If the canonical path cannot be resolved, only the log message changes, because
   * the reload has already been signalled.
   */
  private void handleEvent(File file) {
    if (synchronizer.reload()) {
      try {
        LOG.info("Change detected in " + file.getCanonicalPath() + ", reloading");
      } catch (IOException e) {
        LOG.warn("Changed detected, but file path was invalid.");
      }
    }
  }
}
