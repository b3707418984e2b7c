/*
 * Runs an embedded Winstone servlet container that serves a WAR file for REST access. onInit reads
 * ports, HTTPS, realm, handler-count and path settings from the service configuration, resolves
 * the WAR file and library directory against a base directory, and picks a cache directory under
 * the system temp dir. start() checks the HTTP port, then hands the actual boot to a task on the
 * global "Scheduler" service; that task builds the option map, boots and initializes the server
 * and sets running. stop() destroys that server. The volatile server and starting fields are
 * shared between the caller's thread and the scheduler thread.
 */
package com.welmevio.agent.impl.service;

import com.welmevio.util.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.Application;
import net.ihg.util.ApplicationName;
import net.ihg.util.ApplicationNameStatic;
import net.ihg.util.ApplicationUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.winstone.boot.BootStrap;
import net.winstone.boot.Server;

public class HttpRestService extends AbstractService {

    private static ClassLog log = ClassLogFactory.getLog("[REST]");

    /**
     * Read once at class load; only the exact value "true" counts, and then both start() and
     * stop() return at once.
     */
    private static final boolean GLOBAL_DISABLE = System.getProperty("com.welmevio.http.disable", "false").equals("true");

    private int port;

    /**
     * Volatile because the boot task writes it on the scheduler thread while stop() reads it on
     * the caller's thread.
     */
    private volatile Server server;

    private int debugLevel;

    private String prefix;

    private File libDir;

    private String libdirRelativePath;

    private String warFileRelativePath;

    private File warFile;

    private boolean initError = false;

    /**
     * Set by start() before the boot task is scheduled and cleared in that task's finally block,
     * so a second start() while a boot is pending returns without scheduling another.
     */
    private volatile boolean starting = false;

    private int ajp13Port;

    /**
     * Milliseconds start() sleeps after scheduling the boot, passed straight to Thread.sleep.
     */
    private int startupTime;

    private int handlerCountStartup;

    private int handlerCountMax;

    private String tmpDir;

    private boolean useHttps;

    private int httpsPort;

    private String httpsKeyStore;

    private String httpsKeyStorePassword;

    private String authUser;

    private String authPassword;

    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();

        startupTime = ch.getInt("startupTime", 0);

        port = ch.getInt("port", 3161);

        ajp13Port = ch.getInt("ajp13Port", 8017);

        debugLevel = ch.getInt("debuglevel", 0);

        prefix = ch.getString("prefix", "");

        useHttps = ch.getBoolean("useOfHttps", false);

        httpsPort = ch.getInt("httpsPort", 443);

        httpsKeyStore = ch.getString("httpsKeyStore", "lib/AdvanNetKeystore");

        httpsKeyStorePassword = ch.getString("httpsKeyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");

        authUser = ch.getString("authUser", "welmevio");

        authPassword = ch.getString("authPassword");

        if (useHttps) {
            log.info("Using HTTPS at port " + httpsPort + ". Keystore file: " + httpsKeyStore);
        }

        // Default cache dir: with an application named "agent", version "2" and minor revision "5"
        // this becomes <java.io.tmpdir>/agent-2_5-cache; with no application found it is the temp
        // dir itself.
        String s = System.getProperty("java.io.tmpdir");

        Application application = ApplicationUtil.findApplication();

        if (application != null) {
            s += "/" + application.getName() + "-" + application.getVersion().getVersion() + "_" +
                    application.getVersion().getMinorRevision() + "-cache";
        }

        // A configured tmpDir replaces the derived default.
        tmpDir = ch.getString("tmpDir", s);

        // If the directory cannot be created, the plain system temp dir is used instead, so the
        // container is not handed a directory that failed to appear.
        if (!FileUtil.makeSureDirectoryExists(new File(tmpDir))) {
            log.warn("temp dir[" + tmpDir + "] cannot be created. Using: " + System.getProperty("java.io.tmpdir"));
            tmpDir = System.getProperty("java.io.tmpdir");
        }

        log.info(getServiceName() + " using " + tmpDir + " as the web rest cache.");

        handlerCountStartup = ch.getInt("handlerCountStartup", 6);

        handlerCountMax = ch.getInt("handlerCountMax", 10);

        String appBaseDir = ApplicationName.getAppBaseDir();

        if (ObjectHelper.isVoid(appBaseDir)) {
            appBaseDir = ApplicationNameStatic.getAppBaseDir();
        }

        String baseDir = ch.getString("baseDir", appBaseDir);

        libdirRelativePath = ch.getString("libdir", "lib");

        warFileRelativePath = ch.getString("warfile", "lib/AdvanNetRest.war");

        // A path starting with the file separator is taken as absolute; any other path is resolved
        // under baseDir, e.g. the default "lib/..." WAR becomes <baseDir>/lib/....
        if (warFileRelativePath.startsWith(StringUtil.FILE_SEPARATOR)) {
            warFile = new File(warFileRelativePath);

        } else {
            warFile = new File(baseDir, warFileRelativePath);
        }

        // A missing WAR is only logged here; the boot task later tries to copy one from the
        // classpath.
        if (!warFile.exists()) {
            log.warn("war file " + warFile.getAbsolutePath() + " does not exist");

        }

        if (libdirRelativePath.startsWith(StringUtil.FILE_SEPARATOR)) {
            libDir = new File(libdirRelativePath);

        } else {
            libDir = new File(baseDir, libdirRelativePath);
        }

        if (!libDir.exists()) {
            log.warn("lib directory " + libDir.getAbsolutePath() + " does not exist");

            log.warn("runtime libraries will be used.");
        }

        if (initError) {
            log.warn("service is disabled.");
        }
    }

    public synchronized void start() {
        // Returns quietly when globally disabled, disabled, already running, a boot is pending, or
        // init failed.
        if (GLOBAL_DISABLE || !enabled || running || initError || starting) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug(getServiceName() + " starting...");
        }

        // Fails fast with a RuntimeException, before anything is scheduled, when NetworkUtil
        // reports the HTTP port unavailable.
        if (!NetworkUtil.isPortAvailable(port, 500)) {
            throw new RuntimeException("PORT " + port + " BUSY.");
        }

        starting = true;

        try {
            SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");

            // The boot runs on the scheduler after a 1 ms delay, so start() does not block on
            // container startup; the callback returns true on success and false after logging any
            // Throwable.
            service.scheduleTask(new SchedulerServiceCallback() {

                public String getName() {
                    return "Thread[" + HttpRestService.this.getServiceName() + "]";
                }

                public boolean callback() {
                    try {
                        Map map = new HashMap();

                        // When the WAR is still missing, the system-classpath resource is copied
                        // to a temp file keeping its name, and warFile is replaced so later starts
                        // reuse the copy; if the resource is absent, the missing path is passed on
                        // unchanged.
                        if (!warFile.exists()) {
                            URL res = ClassLoader.getSystemResource("AdvanNetRest.war");
                            if (res != null) {
                                try {
                                    warFile = FileUtil.createTempFilePreserveName("AdvanNetRest.war");
                                    FileUtil.copyInputStreamToFile(res.openStream(), warFile);

                                    log.info("Succesfully copied claspath WAR file to: "
                                            + warFile.getAbsolutePath());
                                } catch (IOException e) {
                                    log.warn("Error creating a tmp copy of WAR file: "
                                            + warFile.getAbsolutePath());
                                }
                            }
                        }

                        // Each key is a Winstone startup option; every value is a String, so
                        // numbers are converted first.
                        map.put("warfile", warFile.getAbsolutePath());

                        map.put("commonLibFolder", libDir.getAbsolutePath());

                        map.put("debug", Integer.toString(debugLevel));

                        if (tmpDir != null) {
                            map.put("tempDirectory", tmpDir);
                        }

                        map.put("prefix", prefix);

                        map.put("httpPort", Integer.toString(port));

                        map.put("ajp13Port", Integer.toString(ajp13Port));

                        map.put("handlerCountStartup", Integer.toString(handlerCountStartup));

                        map.put("handlerCountMax", Integer.toString(handlerCountMax));

                        // HTTPS options are passed only when useOfHttps is enabled.
                        if (useHttps) {
                            map.put("httpsPort", Integer.toString(httpsPort));
                            map.put("httpsKeyStore", httpsKeyStore);
                            map.put("httpsKeyStorePassword", httpsKeyStorePassword);
                        }

                        // The realm user (authUser, by default "welmevio") is added only when
                        // both user and password are non-void.
                        if (!ObjectHelper.isVoid(authUser) && !ObjectHelper.isVoid(authPassword)) {
                            map.put("argumentsRealm.passwd." + authUser, authPassword);
                            map.put("argumentsRealm.roles." + authUser, "advannet_client");
                        }

                        BootStrap bs = new BootStrap(map);

                        // boot() builds the server and initialize() starts it; running is set only
                        // after both return without throwing.
                        server = bs.boot();

                        server.initialize();

                        running = true;

                        if (debug) {
                            log.info("REST service started.");
                        }

                        System.out.println("REST service started.");

                        return true;

                    } catch (final Throwable e) {
                        log.error("Error starting REST web server[" + e.getClass().getName() + "]: " + e.getMessage());

                        if (log.isDebugEnabled()) {
                            log.error("", e);
                        }

                    } finally {
                        // Runs on success and failure alike, so a failed boot lets a later start()
                        // try again.
                        starting = false;
                    }

                    return false;
                }
            }, 1, TimeUnit.MILLISECONDS);

            // With the default startupTime of 0 this does not wait, and start() returns straight
            // away. running is set by the boot task once the server is up.
            Thread.sleep(startupTime);

        } catch (Exception e) {
            // Reached when looking up or scheduling on the scheduler, or the sleep, fails;
            // clearing starting keeps later start() calls possible.
            starting = false;

            log.error("Error starting REST services: " + e.getMessage());

            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
        }
    }

    public synchronized void stop() {
        // Acts only once running is true, which the boot task sets after a successful boot.
        if (GLOBAL_DISABLE || !enabled || !running || initError) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Service: stopping " + getServiceName() + "...");
        }

        try {
            // running is set only after the boot task has booted the server.
            if (server != null) {
                server.destroy();
            }

            // Skipped when destroy() throws, so running stays true and a later stop() will try
            // again.
            running = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPort() {

        return port;
    }

    @Override
    public boolean isDisabled() {
        return super.isDisabled() && !initError;
    }
}
