/*
 * Keeps one process-wide holder of a Local tunnel, which is started from an options map when it is
 * created and ended through stop. createInstance builds the holder once with double-checked
 * locking on a volatile field, so later calls with other options are ignored. Before the tunnel
 * starts, JVM proxy system properties are copied into the options map, with https preferred over
 * http. Startup errors are logged and rethrown as BrowserStackSDKException.
 */
package com.browserstack;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.local.Local;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.LogReportingAPI;

import java.util.Map;

public class LocalFactory {
   private static final Logger logger = BrowserstackLoggerFactory.getLogger(LocalFactory.class);

   private final Local local = new Local();
   private String localIdentifier;

   /**
    * Adds proxy entries to the caller's map. If the tunnel is not running after start, the
    * constructor returns quietly and the holder is still created.
    */
   private LocalFactory(final Map<String, String> localOptions) throws Exception {
       try {
           if(localOptions.containsKey("localIdentifier")) {
               this.localIdentifier = localOptions.get("localIdentifier");
               logger.debug("Starting BrowserStack Local with localOptions {}", localOptions);
           }
           // https is checked first, so when both proxies are set only the https one is used.
           if (System.getProperty("https.proxyHost") != null) {
               this.setProxy("https", localOptions);
           } else if (System.getProperty("http.proxyHost") != null) {
               this.setProxy("http", localOptions);
           }
           this.local.start(localOptions);
           if (!this.local.isRunning()) {
               return;
           }
           logger.info("BrowserStack Local Started Successfully.");
       } catch (Exception e) {
           logger.error(String.format("Initialization of BrowserStack Local failed %s.", e));
           // Falls back to toString when the message is null, and adds a trailing period only if
           // there is none.
           String message = StringUtils.defaultString(e.getMessage(), e.toString());
           message = message.endsWith(".") ? message : message + ".";
           LogReportingAPI.CONSOLE_LOGGER.error("Initialization of BrowserStack Local failed {}", message);
           throw new BrowserStackSDKException(String.format("Initialization of BrowserStack Local failed %s.", e.getMessage()));
       }
   }

   /**
    * Reads host, port, user and password for the protocol from system properties. A host starting
    * with "local" or "127." gives localProxyHost, localProxyPort, -localProxyUser and
    * -localProxyPass keys instead of the proxy ones. Credentials are added only when the user is
    * non-empty.
    */
   @Measured(event = Events.SDK_PROXY_SETUP, stage = Stage.SINGLE)
   private void setProxy(final String protocol, final Map<String, String> localOptions) {
       String proxyHost = System.getProperty(String.format("%s.proxyHost", protocol));
       String proxyPort = System.getProperty(String.format("%s.proxyPort", protocol));
       String proxyUser = System.getProperty(String.format("%s.proxyUser", protocol));
       String proxyPass = System.getProperty(String.format("%s.proxyPassword", protocol));
       String proxyType = "proxy";
       String proxyAuthType = "-proxy";
       if (proxyHost.startsWith("local") || proxyHost.startsWith("127.")) {
           proxyType = "localProxy";
           proxyAuthType = "-localProxy";
       }

       localOptions.put(String.format("%sHost", proxyType), proxyHost);
       localOptions.put(String.format("%sPort", proxyType), proxyPort);
       if (StringUtils.isNotEmpty(proxyUser)) {
           localOptions.put(String.format("%sUser", proxyAuthType), proxyUser);
           localOptions.put(String.format("%sPass", proxyAuthType), proxyPass);
       }

       logger.debug("Proxy configurations detected Host : {}, Port : {}, User: {}.", proxyHost, proxyPort, proxyUser);
   }

    @Measured(event = Events.SDK_AUTOMATE_LOCAL, stage = Stage.START)
   public static void createInstance(final Map<String, String> localOptions) throws Exception {
       initInstance(localOptions);
   }

   private static void initInstance(final Map<String, String> localOptions) throws Exception {
      // The second null check inside the lock stops two threads from both building a holder.
      if (instance == null) {
         synchronized(LocalFactory.class) {
            if (instance == null) {
               instance = new LocalFactory(localOptions);
            }
         }
      }

   }

   /**
    * Null until createInstance succeeds, and it stays null if the constructor throws.
    */
   public static LocalFactory getInstance() {
      return instance;
   }

   private static volatile LocalFactory instance;

   /**
    * Reads through getInstance rather than this, and gives null when the options had no
    * localIdentifier.
    */
   public String getLocalIdentifier() {
      return getInstance().localIdentifier;
   }

    @Measured(event = Events.SDK_AUTOMATE_LOCAL, stage = Stage.STOP)
   public void stop() {
      try {
         // Does nothing if the tunnel is not running, and any stop error is logged, not thrown.
         if (!this.local.isRunning()) {
            return;
         }

         this.local.stop();
      } catch (Exception e) {
         logger.error("Error encountered while stopping local { }", e);
      }

   }
}
