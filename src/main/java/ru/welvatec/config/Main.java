package ru.welvatec.config;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Configures a domain in one pass: stop, copy libs and config from a source domain, start, apply
 * settings, restart. All state is static and filled by parseArguments.
 */
public class Main {

    private static Path asadminPath;
    private static Path domainPath;
    private static Path sourcePath;
    private static String domainName;
    private static String domainSourceName;
    private static int domainPort;
    private static int domainSourcePort;
    private static Properties mainProperties;
    private static Properties frontProperties;
    private static Properties connectorProperties;
    private static Properties fiasProperties;
    private static String login = "admin";
    private static Path passwordFile;
    private static boolean isCopyDomain = false;
    private static boolean isAddJms = false;
    private static boolean isAddPdf = false;
    private static boolean isPreferIPv4Stack = false;
    private static boolean isAskToAddPdf = false;
    private static boolean isServiceDomain = false;
    private static boolean isNoConnectionPoolAllowed = false;
    private static String domainCertFolderPath = "";
    private static String passwordAlias = "pb-service-password";
    private static boolean isHasExternalPasswordFile = false;
    private static boolean isDoNotCopyDerbyJDBSResource = false;
    private static Set<String> connectionPoolsNames = new HashSet<String>();
    private static XpathReader sourceXpathReader;
    /**
     * Accepts a dotted IPv4 address with octets 0-255, a hostname of dot-separated labels, or
     * localhost.
     */
    private static String HOST_PATTERN = "(^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$|^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)+([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$)|(localhost)";
    private static List<String> JVM_OPTIONS = Arrays.asList(new String[]{"-Xmx",
            "-Djava.net.preferIPv4Stack",
            "-Doracle.mds.cach",
            "-DUseSunHttpHandler",
            "-Dru.welvatec.jsmev.config.location",
            "-Dfish.payara.classloading.delegate",
            "-Dru.welvatec.fias-settings-file",
            "-Dhttp.proxyHost",
            "-Dhttp.proxyPort",
            "-Dhttp.proxyUser",
            "-Dhttp.proxyPassword"
    });
    private static String JVM_OPTION_JSMEV = "-Dru.welvatec.jsmev.config.location";
    private static String DEFAULT_CONNECTOR_CONFIG_PATH = "${com.sun.aas.instanceRoot}/config/.config";
    private static String DEFAULT_CONNECTOR_CONFIG_PATH_FOLDER = "${com.sun.aas.instanceRoot}/config/";
    private static String CONNECTION_VALIDATION_ATTR = "is-connection-validation-required";
    private static String CONNECTION_VALIDATION_METHOD_ATTR = "connection-validation-method";
    private static List<String> CONFIF_FILES_NAMES = Arrays.asList(new String[]{"frontConfig.properties",
            "connectorConfig.properties",
            "fiasConfig.properties"
    });
    private static String WORD_TO_PDF_ENGINE_OPTION = "word-to-pdf.engine";
    private static String LIBRE_OFFICE_HOME_OPTION = "word-to-pdf.libre.office-home";
    private static String LIBRE_PORT_NUMBERS_OPTION = "word-to-pdf.libre.port-numbers";
    private static Map<String, String> systemProperties = new HashMap<>();

    public static void main(String[] args) throws Exception {
        try {
            //инициализация параметров
            parseArguments(args);

            System.out.print("Старт настройки домена\r\n");

            if (isDomainRunning()) {
                //остановка домена
                stopDomain();
            }

            Path configPath = domainPath.resolve("config");
            Path libPath = domainPath.resolve("lib");
            //копирование либов для настройки из источника
            if (sourcePath != null) {
                Path libSourcePath = sourcePath.resolve("lib");
                if (Files.exists(libSourcePath)) {
                    File sourceDirectory = libSourcePath.toFile();
                    File destinationDirectory = libPath.toFile();
                    // The filter is applied at every level of the copy, so any directory named
                    // "databases" is skipped wherever it sits. Files are always copied.
                    FileUtils.copyDirectory(sourceDirectory, destinationDirectory, new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory()) {
                                return !"databases".equals(pathname.getName());
                            }
                            return true;
                        }
                    });
                }

                Path configSourcePath = sourcePath.resolve("config");
                if (Files.exists(configSourcePath)) {
                    //копирование файла логирования из конфиг источника
                    copyFile(configSourcePath, configPath, "logging.properties");

                    //если заданы свойства фронта или копируется домен, переносим хранилища сертификатов
                    if(frontProperties != null || isCopyDomain) {
                        copyFile(configSourcePath, configPath, "keystore.jks");
                        copyFile(configSourcePath, configPath, "cacerts.jks");
                    }

                    if(fiasProperties != null || isCopyDomain) {
                        copyFile(configSourcePath, configPath, "pb-fias.properties");
                    }

                    //если свойство источника коннекта не задано, поиск дефолтного конфиг файла коннекта
                    if (connectorProperties != null
                            && StringUtils.isBlank(connectorProperties.getProperty("general.path.config", null))) {
                        String connectorConfigFileName = obtainNameOfConnectorConfigFile(configSourcePath.toString());
                        copyFile(configSourcePath, configPath, connectorConfigFileName);
                    }

                    if(isCopyDomain) {
                        copyFile(configSourcePath, configPath, "domain-passwords");
                        List<File> connectorConfigFiles = obtainConnectorConfigFiles(configSourcePath.toString());
                        for (File connectorConfigFile : connectorConfigFiles) {
                            copyFile(configSourcePath, configPath, connectorConfigFile.getName());
                        }
                    }
                }
            }

            //если свойство коннекта общий.путь.к.конфигу задано, перенос конфигурационного файла коннекта из указанной папки
            if (connectorProperties != null
                    && StringUtils.isNoneBlank(connectorProperties.getProperty("general.path.config", null))) {
                //перенос конфига коннектора из указанной папки
                String configPathFolder = connectorProperties.getProperty("general.path.config");
                String connectorConfigFileName = obtainNameOfConnectorConfigFile(configPathFolder);
                copyFile(Paths.get(configPathFolder), configPath, connectorConfigFileName);
            }

            if(frontProperties != null || connectorProperties != null || isCopyDomain) {
                //настройка ejb-контейнера
                addEjbContainer();
            }

            if (isPreferIPv4Stack) {
                //указание для домена в параметрах jvm: -Djava.net.preferIPv4Stack=true
                startDomain();

                deleteJvmOption("-Djava.net.preferIPv4Stack=true");
                createJvmOption("-Djava.net.preferIPv4Stack=true");

                deleteJvmOption("-Djava.net.preferIPv6Addresses=false");
                createJvmOption("-Djava.net.preferIPv6Addresses=false");

                stopDomain();
            }

            startDomainWithDebug();

            if(isCopyDomain) {
                copyJvmOptions();
            }
            else if(!isServiceDomain) {
                addJvmOptions();
            }

            // Copy mode takes its values from the source domain.xml. Otherwise the front and
            // connector branches create everything from the properties files.
            if(isCopyDomain) {
                copyJDBCConnectionPools();
                copyJdbcResources();
                if(!isEjbContainerSourceExists()) {
                    configEjbContainer();
                }
                else {
                    copyEjbContainer();
                }
                copyThreadPool();
                copyEjbTimeService();
                copyRestListner();
                copySystemProperties();
            }
            else if (frontProperties != null) {
                //создание пуллеров соединения для фронта
                createJdbcResources();
                //задание свойств пуллеров
                configEjbContainer();
                configThreadPool();
                configEjbTimeService();
                createRestListener();
            }

            if(fiasProperties != null && !isCopyDomain) {
                createJdbcResourcesFias();
            }

            if (connectorProperties != null && !isCopyDomain) {
                //создание пуллеров соединения для коннектора
                createJdbcResourcesConnector();
                //задание свойств пуллеров
                configEjbContainer();
                configThreadPool();
                configEjbTimeService();
                if(isAddJms) {
                    createJms();
                }
            }

            if(isCopyDomain && isAddJms) {
                copyJms();
            }

            if(isServiceDomain) {
                switchHttpOff();

                exportDomainCert();

                //создание пассворд алиаса
                createPasswordAlias();

                //создание системных переменных
                createSystemProperties();
            }

            //перезапуск домена
            stopDomain();
            startDomainWithDebug();
        } finally {
            // A password file generated for this run is removed even when configuration fails. A
            // file passed in from outside is left in place.
            if(passwordFile != null && !isHasExternalPasswordFile) {
                Files.delete(passwordFile);
            }
        }

        System.out.print("Настройка домена завершена\n");
    }

    private static void createJms() {
        //формирование map коннекшен фабрик и очередей jms
        Map<String, List<String>> jmsByType = new HashMap<String, List<String>>();
        jmsByType.put("javax.jms.ConnectionFactory", new ArrayList<String>());
        jmsByType.put("javax.jms.Queue", new ArrayList<String>());

        jmsByType.get("javax.jms.ConnectionFactory").add("jms/GisGkhConnectionFactory");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/GisGkhConnectionFactory2");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/UfebsFilesConnectionFactory");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/GisGkhErrorConnectionFactory");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/GisGkhErrorConnectionFactory2");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/UfebsFilesErrorConnectionFactory");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/Smev3ConnectionFactory");
        jmsByType.get("javax.jms.ConnectionFactory").add("jms/Smev3ErrorConnectionFactory");
        jmsByType.get("javax.jms.Queue").add("jms/GisGkhErrorQueue");
        jmsByType.get("javax.jms.Queue").add("jms/GisGkhErrorQueue2");
        jmsByType.get("javax.jms.Queue").add("jms/GisGkhQueue");
        jmsByType.get("javax.jms.Queue").add("jms/GisGkhQueue2");
        jmsByType.get("javax.jms.Queue").add("jms/UfebsFilesErrorQueue");
        jmsByType.get("javax.jms.Queue").add("jms/UfebsFilesQueue");
        jmsByType.get("javax.jms.Queue").add("jms/Smev3Queue");
        jmsByType.get("javax.jms.Queue").add("jms/Smev3ErrorQueue");
        jmsByType.get("javax.jms.Queue").add("mq.sys.dmq");

        createJms(jmsByType);
    }

    private static void createJms(Map<String, List<String>> jmsByType) {
        if(!jmsByType.isEmpty()) {
            for(String type : jmsByType.keySet()) {
                Set<String> existingJmsResources = executeListCommand("list-jms-resources --restype " + type);
                //создание только несуществующих
                jmsByType.get(type).removeAll(existingJmsResources);
                for(String jndiName : jmsByType.get(type)) {
                    if(jndiName.equals("mq.sys.dmq")) {
                        executeCommand("create-jms-resource --enabled --restype " + type
                                + " --property Name=dmq " + jndiName);
                    }
                    else {
                        // substring(4) strips the "jms/" prefix for the physical name, so
                        // "jms/Smev3Queue" gets Name=Smev3Queue. mq.sys.dmq is special-cased to
                        // Name=dmq.
                        executeCommand("create-jms-resource --enabled --restype " + type
                                + " --property Name=" + jndiName.substring(4) + " " + jndiName);
                    }
                }
            }
        }
    }

    //создание слушателя для rest
    private static void createRestListener() {
        String listenerName = "rest-listener";
        // The REST port follows the admin port's suffix: 5848 gives 5883 and 14848 gives 14883.
        // The default 4848 is special-cased to 8083 rather than 4883.
        int intPort = domainPort == 4848 ? 8083 : (domainPort - 48) + 83;
        String port = String.format("%d", intPort);
        if(StringUtils.isNoneBlank(port)) {
            if(!listNetworkListeners().contains(listenerName)) {
                int processors = Integer.parseInt(mainProperties.getProperty("general.processors"));

                String threadPoolName = "rest-thread-pool";
                String protocolName = "rest-protocol";
                // Both the thread pool size and the connection limit equal general.processors,
                // which must be set.
                executeCommand("create-threadpool --maxthreadpoolsize " + processors + " " + threadPoolName);
                executeCommand("create-protocol --securityenabled=false " + protocolName);
                executeCommand("create-http --default-virtual-server=server --max-connection " + processors
                        + " " + protocolName);
                executeCommand("create-network-listener --enabled=true --threadpool " + threadPoolName
                        + " --protocol " + protocolName + " --listenerport " + port + " " + listenerName);
            }
        }
    }

    private static Set<String> listNetworkListeners() {
        return executeListCommand("list-network-listeners");
    }

    /** Параметры EJB-контейнера домена */
    private static void configEjbContainer() {
        // general.processors is required here; a missing value makes parseInt fail. With 4
        // processors: max-pool-size 60, core threads 8, max threads 60.
        int processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        // поле max-pool-size
        executeCommand("set configs.config.server-config.ejb-container.max-pool-size=" + (processors * 15));
        // поле thread-core-pool-size
        executeCommand("set configs.config.server-config.ejb-container.property.thread-core-pool-size="
                + processors * 2);
        // поле thread-max-pool-size
        executeCommand("set configs.config.server-config.ejb-container.property.thread-max-pool-size="
                + (processors * 15));
        // поле thread-queue-capacity
        executeCommand("set configs.config.server-config.ejb-container.property.thread-queue-capacity=1000");
        // поле thread-keep-alive-seconds
        executeCommand("set configs.config.server-config.ejb-container.property.thread-keep-alive-seconds=600");
        // поле allow-core-thread-timeout
        executeCommand("set configs.config.server-config.ejb-container.property.allow-core-thread-timeout=false");
        // поле prestart-all-core-threads
        executeCommand("set configs.config.server-config.ejb-container.property.prestart-all-core-threads=false");
    }


    /** Параметры пулов потоков */
    private static void configThreadPool() {
        int processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        /// поле thread-pool-1.max-thread-pool-size
        executeCommand("set configs.config.server-config.thread-pools.thread-pool.thread-pool-1.max-thread-pool-size="
                + (processors * 20 + 100));
    }

    //копирование параметров пуллов потоков
    private static void copyThreadPool() {
        Integer processors = null;
        if(mainProperties != null
                && StringUtils.isNoneBlank(mainProperties.getProperty("general.processors", null))) {
            processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        }
        String maxThreadPoolSizeXPath
                = "/domain/configs/config[@name='server-config']/thread-pools/thread-pool[@name='thread-pool-1']";
        String maxThreadPoolSize = obtainSourceAttributeValueByPathFromDomainXml(
                maxThreadPoolSizeXPath, "max-thread-pool-size");

        // The same 20*n+100 formula is used only when the source domain has no value and
        // general.processors is given.
        if(StringUtils.isBlank(maxThreadPoolSize) && processors != null) {
            maxThreadPoolSize = String.format("%d", (processors * 20 + 100));
        }

        /// поле thread-pool-1.max-thread-pool-size
        executeCommand("set configs.config.server-config.thread-pools.thread-pool.thread-pool-1.max-thread-pool-size="
                + maxThreadPoolSize);
    }

    /** Поле timer-datasource EJB таймера */
    private static void configEjbTimeService() {
        String timerDataSource = "jdbc/__TimerPool";
        executeCommand("set configs.config.server-config.ejb-container.ejb-timer-service.timer-datasource="
                + timerDataSource);
    }

    //копирование свойств таймера
    private static void copyEjbTimeService() {
        String ejbContainerTimerServicePattern
                = "configs.config.server-config.ejb-container.ejb-timer-service";
        String timerDataSourceAttrName = "timer-datasource";

        String timerDataServiceXPath
                = "/domain/configs/config[@name='server-config']/ejb-container/ejb-timer-service";
        String timerDataSource = obtainSourceAttributeValueByPathFromDomainXml(
                timerDataServiceXPath, timerDataSourceAttrName);
        // A source domain without a timer datasource falls back to the default jdbc/__TimerPool.
        if(StringUtils.isBlank(timerDataSource)) {
            timerDataSource = "jdbc/__TimerPool";
        }
        if(StringUtils.isNoneBlank(timerDataSource)) {
            executeCommand("set " + ejbContainerTimerServicePattern + "."
                    + timerDataSourceAttrName + "=" + timerDataSource);
        }
    }

    /**
     * Создание соответствующих ресурсов для jdbc-пулов.
     */
    private static void createJdbcResources() {
        List<String> resourceNames = Arrays.asList("pbMainBase", "pbMainBaseDeletedDocuments",
                "pbMainBaseExtData", "pbMainBaseMultimedia", "pbLogBase", "searchAppBase",
                "pbAmlExchangeIn", "pbAmlExchangeOut");

        String searchAppBasePoolName = "";
        String searchAppBaseXAPoolName = "";

        // A set, because several resources may share one pool and each pool must be created only
        // once.
        Set<String> connectionPools = new HashSet<String>();
        for (String resourceName : resourceNames) {
            String poolName = frontProperties.getProperty("jdbc.resource." + resourceName, null);
            if(StringUtils.isNoneBlank(poolName)) {
                connectionPools.add(poolName);
            }

            if ("searchAppBase".equals(resourceName)) {
                // H2Pool serves both the plain and XA search resources. Any other pool gets an XA
                // twin named with an "XA" suffix, for example "SearchPool" becomes "SearchPoolXA".
                if (poolName.equals("H2Pool")) {
                    searchAppBasePoolName = poolName;
                    searchAppBaseXAPoolName = poolName;
                } else {
                    searchAppBasePoolName = poolName;
                    searchAppBaseXAPoolName = poolName + "XA";
                }
            }
        }

        connectionPools.remove(null);

        //получение существующих конекшен пулов
        Set<String> existingPools = listJdbcConnectionPools();

        // The search XA pool copies the base pool's six settings only when it is not already
        // listed and the base pool does not yet exist on the domain. Properties rejects null
        // values, so all six "jdbc.pool.<base>.*" keys must be set.
        if(StringUtils.isNoneBlank(searchAppBasePoolName) && !connectionPools.contains(searchAppBaseXAPoolName)
                && !existingPools.contains(searchAppBasePoolName)) {
            connectionPools.add(searchAppBaseXAPoolName);
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".type",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".type"));
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".host",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".host"));
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".port",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".port"));
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".user",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".user"));
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".password",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".password"));
            frontProperties.setProperty("jdbc.pool." + searchAppBaseXAPoolName + ".database",
                    frontProperties.getProperty("jdbc.pool." + searchAppBasePoolName + ".database"));
            frontProperties.setProperty("jdbc.resource.searchAppBaseXA", searchAppBaseXAPoolName);
        }

        String mainPoolName  = frontProperties.getProperty("jdbc.resource.pbMainBase");

        // Pools that already exist are skipped entirely, so changed properties are not applied to
        // them on a rerun.
        for (String poolName : connectionPools) {
            if (existingPools.contains(poolName)) {
                continue;
            }

            String type = frontProperties.getProperty("jdbc.pool." + poolName + ".type");
            String host = frontProperties.getProperty("jdbc.pool." + poolName + ".host");
            String port = frontProperties.getProperty("jdbc.pool." + poolName + ".port");
            String user = frontProperties.getProperty("jdbc.pool." + poolName + ".user");
            String password = frontProperties.getProperty("jdbc.pool." + poolName + ".password");
            String database = frontProperties.getProperty("jdbc.pool." + poolName + ".database");

            Map<String, String> properties = new HashMap<String, String>();

            // Oracle is configured only through the URL property built below. The other types take
            // host, port and database as separate properties. type must be set.
            if (!type.equals("oracle")) {
                properties.put("ServerName", host);
                properties.put("PortNumber", port);
                properties.put("DatabaseName", database);
            }

            properties.put("User", user);
            if (password.contains("=")) {
                // The replacement "\\\\=" yields a literal backslash before each '=', so "ab=c"
                // becomes "ab\=c". Without it the '=' inside the value would split the name=value
                // pair.
                password = password.replaceAll("=", "\\\\=");
            }

            properties.put("Password", password);

            String className, classNameXA;

            // The main pool and the search pool get no XA pool. The postgres branch overrides this
            // rule.
            boolean createXAPool = !poolName.equals(mainPoolName) && !poolName.equals(searchAppBasePoolName);

            if (type.equals("postgres")) {
                className = "org.postgresql.ds.PGConnectionPoolDataSource";
                classNameXA = "org.postgresql.xa.PGXADataSource";
                // For postgres this replaces the general rule, so the main pool also gets XA
                // whenever more than one pool is configured. With a single pool, no XA pool is
                // created.
                createXAPool = connectionPools.size() > 1 && !poolName.equals(searchAppBasePoolName);
            } else if (type.equals("microsoft")) {
                className = "com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource";
                classNameXA = "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";
            } else if (type.equals("oracle")) {
                className = "oracle.jdbc.pool.OracleConnectionPoolDataSource";
                classNameXA = "javax.sql.ConnectionPoolDataSource";

                String propertyValueUrl = "jdbc:oracle:thin:@" + host + ":" + port + ":" + database;
                // Backslashes are doubled before colons are escaped, so the backslashes added at
                // the next step are not doubled again. For example "jdbc:oracle:thin:@h:1521:db"
                // becomes "jdbc\:oracle\:thin\:@h\:1521\:db".
                propertyValueUrl = propertyValueUrl.replaceAll("\\\\", "\\\\\\\\");
                propertyValueUrl = propertyValueUrl.replaceAll(":", "\\\\:");

                properties.put("URL", propertyValueUrl);
            } else {
                // An unknown database type aborts the whole run. The password file is still
                // removed in main's finally block.
                throw new RuntimeException("Неизвестный тип базы - " + type);
            }

            // Only the search pools run without JTA. This matches the check that skips their
            // NonJTA resources.
            Boolean useJTA = !poolName.equals(searchAppBasePoolName) && !poolName.equals(searchAppBaseXAPoolName);

            createJdbcConnectionPool(poolName, className, classNameXA, createXAPool, properties, existingPools,
                    useJTA);
        }

        Set<String> existingResources = listJdbcResources();

        for (String resourceName : resourceNames) {
            String poolName = frontProperties.getProperty(
                    "jdbc.resource." + resourceName, null);
            if(StringUtils.isNoneBlank(poolName)) {
                String jndiName = "jdbc/" + resourceName;

                if (!existingResources.contains(jndiName)) {
                    createJdbcResource(jndiName, poolName);
                }

                if ("searchAppBase".equals(resourceName)) {
                    String resourceNameXA = "searchAppBaseXA";
                    String jndiNameXA = "jdbc/" + resourceNameXA;

                    if (!existingResources.contains(jndiNameXA)) {
                        // For H2Pool this binds the XA resource to the same pool as the plain one.
                        createJdbcResource(jndiNameXA, searchAppBaseXAPoolName);
                    }
                }

                // Every pool except the search pools also gets a "<resource>NonJTA" resource bound
                // to "<pool>NonJTA". For example pbMainBase on MainPool gives
                // jdbc/pbMainBaseNonJTA on MainPoolNonJTA.
                if (!poolName.equals(searchAppBasePoolName) && !poolName.equals(searchAppBaseXAPoolName)) {
                    String poolNameNonJTA = poolName + "NonJTA";
                    String jndiNameNonJTA = "jdbc/" + resourceName + "NonJTA";
                    if (!existingResources.contains(jndiNameNonJTA)) {
                        createJdbcResource(jndiNameNonJTA, poolNameNonJTA);
                    }
                }
            }
        }
    }

}
