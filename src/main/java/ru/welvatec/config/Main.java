/*
 * Creates and configures a Payara domain, either from property files and console answers or by
 * copying settings out of an existing source domain's domain.xml. Every change to the server goes
 * from executeCommand to executeCommandInRunTime, which runs asadmin with the admin port, user and
 * password file, prints a masked copy of the command and throws on a positive exit code. Source
 * settings are read only through the XPath reader over the source domain.xml. What the target
 * already has is found with asadmin list and get commands, which many creation steps use to skip
 * names already present. A password file written from the prompts links parsing to execution and
 * is removed when main ends.
 */
package ru.welvatec.config;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Главный класс
 * <p>
 * Обертка Main application.
 * Настройка целевого домена сервера приложений на основе настроек исходного домена.
 * <p>
 * Console setup of a Payara domain. parseArguments fills the static fields from options, config
 * files beside the jar, or prompts.
 * Configures a domain in one pass: stop, copy libs and config from a source domain, start, apply
 * settings, restart. All state is static and filled by parseArguments.
 */
public class Main {

    /**
     * Path of the asadmin script in the Payara bin folder: asadmin.bat on Windows, asadmin
     * elsewhere. Every server command built by executeCommand and createDomain starts with it, and
     * obtainKeyToolPath climbs two levels up from it to reach the Payara folder.
     */
    private static Path asadminPath;
    /** Путь до корневой папки домена */
    private static Path domainPath;
    /**
     * Folder of the source domain, or of any folder holding lib and config to copy. It is null
     * when no source is given, and main then skips all copying; its last folder name becomes
     * domainSourceName.
     */
    private static Path sourcePath;
    /**
     * Name of the domain being created and configured. start-domain, stop-domain and the
     * list-domains running check all use it; in copy mode it defaults to the source folder's name.
     */
    private static String domainName;
    /**
     * Last folder name of sourcePath. Copy mode uses it when checking whether the source domain is
     * running and as the default name of the target.
     */
    private static String domainSourceName;
    /**
     * Admin port of the target domain, passed with --port to every asadmin call. createDomain
     * derives the port base from it and createRestListener the REST port; copy mode reads it back
     * from the new domain.xml after creation.
     */
    private static int domainPort;
    /**
     * Admin port read from the source domain.xml in copy mode. When no -domainPort is given the
     * copy reuses it, and that case triggers the check that the source domain is stopped.
     */
    private static int domainSourcePort;
    /** Файл настроек основного модуля приложения */
    private static Properties mainProperties;
    /** Файл настроек приложения 'фронт' */
    private static Properties frontProperties;
    /** Файл настроек коннектора */
    private static Properties connectorProperties;
    /** Файл настроек модуля Фиас */
    private static Properties fiasProperties;
    /**
     * User name for asadmin. It stays admin unless setPasswordFile asks for one, and it is added
     * with --user only together with a password file.
     */
    private static String login = "admin";
    /**
     * Password file for asadmin, null until setPasswordFile runs. A file written there from
     * prompted answers is temporary and is removed in main's finally block; a file given with
     * -passwordFile is left in place.
     */
    private static Path passwordFile;
    /**
     * Set by -domainCopy. Parsing then goes through parseArgumentsForDomainCopy, and main takes
     * the copy branch, which reads settings from the source domain.xml instead of from property
     * files.
     */
    private static boolean isCopyDomain = false;
    /**
     * Set by -addJms. main then creates the fixed JMS list for a connector domain, or copies the
     * source JMS resources in copy mode.
     */
    private static boolean isAddJms = false;
    /**
     * Set by -pdf or by a yes answer at the prompt. The PDF converter engine, and for LibreOffice
     * its home folder and port, then go into systemProperties.
     */
    private static boolean isAddPdf = false;
    /**
     * Set by -preferIPv4Stack. main then adds the IPv4 preference JVM options in a separate start
     * and stop cycle before the main configuration run.
     */
    private static boolean isPreferIPv4Stack = false;
    /**
     * Set when the service setup is chosen by letter or at the type prompt, so the PDF question is
     * asked. A no answer leaves an isAddPdf already set by -pdf unchanged.
     */
    private static boolean isAskToAddPdf = false;
    /**
     * True for the service application. Such a domain gets no JVM options and no pools from
     * property files. Instead http-listener-1 is disabled, its certificate exported, and a
     * password alias and the collected system properties are created.
     */
    private static boolean isServiceDomain = false;
    /**
     * Set by -noConnectionPoolAllowed. It lets copyJDBCConnectionPools go on when the source has
     * no pool other than H2Pool, __TimerPool and the default DerbyPool.
     */
    private static boolean isNoConnectionPoolAllowed = false;
    /**
     * Folder into which exportDomainCert writes s1as-service.cer. Only the service domain prompt
     * fills it, and it is checked again before the export.
     */
    private static String domainCertFolderPath = "";
    /**
     * Name of the alias that createPasswordAlias creates for service domains.
     */
    private static String passwordAlias = "pb-service-password";
    /**
     * True when -passwordFile was given. It keeps main's finally block from deleting that file.
     */
    private static boolean isHasExternalPasswordFile = false;
    /**
     * Set by copyJDBCConnectionPools when it skips the source DerbyPool. copyJdbcResources reads
     * it to skip resources bound to DerbyPool, so pools must be copied before resources.
     */
    private static boolean isDoNotCopyDerbyJDBCResource = false;
    /** имена connection pools */
    private static Set<String> connectionPoolsNames = new HashSet<String>();
    /**
     * XPath reader over the source domain.xml, created only in parseArgumentsForDomainCopy. Every
     * obtainSource, listSource and isEjbContainerSourceExists call reads through it, so those
     * calls work only in copy mode.
     */
    private static XpathReader sourceXpathReader;
    /** One reader of the console for all questions, so answers typed ahead are kept */
    private static Scanner scanner;
    /**
     * Whole-answer pattern for host prompts. It accepts a dotted IPv4 address with each part from
     * 0 to 255, a name of at least two dot-separated labels such as db.local, or localhost. A
     * single label such as dbserver is refused.
     */
    private static String HOST_PATTERN = "(^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$|^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)+([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$)|(localhost)";
    /**
     * Option prefixes that copyJvmOptions treats as managed: target options with these prefixes
     * are deleted, and only source options with them are copied. Matching is by prefix, so -Xmx
     * covers -Xmx4096m. -Dhttps.proxyHost matches none of them, because http is followed by s
     * rather than a dot.
     */
    private static List<String> JVM_OPTIONS = Arrays.asList("-Xmx",
            "-Djava.net.preferIPv4Stack",
            "-Doracle.mds.cache",
            "-DUseSunHttpHandler",
            "-Dru.welvatec.jsmev.config.location",
            "-Dfish.payara.classloading.delegate",
            "-Dru.welvatec.fias-settings-file",
            "-Dhttp.proxyHost",
            "-Dhttp.proxyPort",
            "-Dhttp.proxyUser",
            "-Dhttp.proxyPassword"
    );
    /**
     * Property that names the connector config file. addJvmOptions and copyJvmOptions both escape
     * its value before passing it to create-jvm-options.
     */
    private static String JVM_OPTION_JSMEV = "-Dru.welvatec.jsmev.config.location";
    /**
     * Fallback value of the connector config option when general.path.config is not set. The
     * server expands ${com.sun.aas.instanceRoot} to the domain folder. The value has no colon or
     * backslash, so it needs none of the escaping applied to a computed path.
     */
    private static String DEFAULT_CONNECTOR_CONFIG_PATH = "${com.sun.aas.instanceRoot}/config/.config";
    /**
     * Folder prefix joined with the detected config file name. A found app.config gives
     * ${com.sun.aas.instanceRoot}/config/app.config, the place where main copied that file in the
     * new domain.
     */
    private static String DEFAULT_CONNECTOR_CONFIG_PATH_FOLDER = "${com.sun.aas.instanceRoot}/config/";
    /**
     * Pool attribute that copyJDBCConnectionPools writes only after
     * CONNECTION_VALIDATION_METHOD_ATTR has been set.
     */
    private static String CONNECTION_VALIDATION_ATTR = "is-connection-validation-required";
    private static String CONNECTION_VALIDATION_METHOD_ATTR = "connection-validation-method";
    /**
     * Config files looked for beside the jar to choose the setup when -setup is absent.
     * mainConfig.properties is read separately and takes no part in this choice.
     */
    private static List<String> CONFIG_FILES_NAMES = Arrays.asList("frontConfig.properties",
            "connectorConfig.properties",
            "fiasConfig.properties"
    );
    /**
     * System property names written to a service domain by createSystemProperties. The engine
     * value is the prompt answer plus -office, so libre gives libre-office.
     */
    private static String WORD_TO_PDF_ENGINE_OPTION = "word-to-pdf.engine";
    private static String LIBRE_OFFICE_HOME_OPTION = "word-to-pdf.libre.office-home";
    private static String LIBRE_PORT_NUMBERS_OPTION = "word-to-pdf.libre.port-numbers";
    /**
     * Filled by the PDF prompts in parseArguments and written to the domain by
     * createSystemProperties, for service domains only. copySystemProperties uses its own local
     * map of the same name instead.
     */
    private static Map<String, String> systemProperties = new HashMap<>();

    /**
     * Runs the whole setup once. parseArguments fills the static state and creates the target
     * domain. File copying and the domain.xml edit then happen while the domain is down, and
     * everything else is applied through asadmin on the running domain, either copied from the
     * source domain.xml or built from the property files. A temporary password file is deleted
     * even when a step throws.
     */
    public static void main(String[] args) throws Exception {
        try {
            //инициализация параметров
            parseArguments(args);

            System.out.print("Старт настройки домена\r\n");

            // The domain counts as running whenever list-domains does not print it as not running.
            // Stopping it first lets the lib and config folders be replaced while the server is
            // down.
            if (isDomainRunning()) {
                //остановка домена
                stopDomain();
            }

            // Target folders inside the new domain. They exist because parseArguments already ran
            // create-domain, and copyFile writes into configPath without creating it.
            Path configPath = domainPath.resolve("config");
            Path libPath = domainPath.resolve("lib");
            //копирование либов для настройки из источника
            if (sourcePath != null) {
                Path libSourcePath = sourcePath.resolve("lib");
                // A source without a lib folder, such as a bare config folder, is skipped without
                // error.
                if (Files.exists(libSourcePath)) {
                    File sourceDirectory = libSourcePath.toFile();
                    File destinationDirectory = libPath.toFile();
                    // copyDirectory merges into the existing lib folder and applies the filter at
                    // every depth. Any folder named databases is left out with all its content,
                    // while all files and other folders are copied.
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

                // A source without a config folder is allowed; logging, keystores and connector
                // files are then not copied. copyFile also skips any single file the source lacks.
                Path configSourcePath = sourcePath.resolve("config");
                if (Files.exists(configSourcePath)) {
                    //копирование файла логирования из конфиг источника
                    copyFile(configSourcePath, configPath, "logging.properties");

                    //если заданы свойства фронта или копируется домен, переносим хранилища сертификатов
                    if(frontProperties != null || isCopyDomain) {
                        // Both stores are copied for front and for copies; a store missing in the
                        // source leaves the one create-domain made.
                        copyFile(configSourcePath, configPath, "keystore.jks");
                        copyFile(configSourcePath, configPath, "cacerts.jks");
                    }

                    // pb-fias.properties is the file that the fias JVM option added by
                    // addJvmOptions points to in the domain's config folder.
                    if(fiasProperties != null || isCopyDomain) {
                        copyFile(configSourcePath, configPath, "pb-fias.properties");
                    }

                    //если свойство источника коннекта не задано, поиск дефолтного конфиг файла коннекта
                    if (connectorProperties != null
                            && StringUtils.isBlank(connectorProperties.getProperty("general.path.config", null))) {
                        // Without general.path.config the connector file is looked for in the
                        // source config folder. obtainNameOfConnectorConfigFile throws unless that
                        // folder holds exactly one file ending in .config.
                        String connectorConfigFileName = obtainNameOfConnectorConfigFile(configSourcePath.toString());
                        copyFile(configSourcePath, configPath, connectorConfigFileName);
                    }

                    // A copy takes the source domain-passwords file and every .config file of the
                    // source config folder, so a copied connector option finds whichever of them
                    // it names.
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
                // With general.path.config set, the single .config file of that folder replaces
                // any file of the same name. addJvmOptions later builds the option path from the
                // same file name, so it reads the same folder again.
                String connectorConfigFileName = obtainNameOfConnectorConfigFile(configPathFolder);
                copyFile(Paths.get(configPathFolder), configPath, connectorConfigFileName);
            }

            // addEjbContainer edits domain.xml directly, so it runs while the domain is stopped.
            // The later set commands of configEjbContainer and copyEjbContainer write into the
            // element it ensures. Service domains that are not copies skip it.
            if(frontProperties != null || connectorProperties != null || isCopyDomain) {
                //настройка ejb-контейнера
                addEjbContainer();
            }

            // JVM option commands need a running domain, so the domain is started plainly, changed
            // and stopped again, and the next start runs with the new options. Each option is
            // deleted before it is created so that it ends up present once.
            if (isPreferIPv4Stack) {
                //указание для домена в параметрах jvm: -Djava.net.preferIPv4Stack=true
                startDomain();

                deleteJvmOption("-Djava.net.preferIPv4Stack=true");
                createJvmOption("-Djava.net.preferIPv4Stack=true");

                deleteJvmOption("-Djava.net.preferIPv6Addresses=false");
                createJvmOption("-Djava.net.preferIPv6Addresses=false");

                stopDomain();
            }

            // Starts the domain with -d; every later command in main needs it running.
            startDomainWithDebug();

            // A copy replaces the managed JVM options with the source's. A new front, connector or
            // fias domain gets them from the property files, and a service domain keeps its
            // defaults.
            if(isCopyDomain) {
                copyJvmOptions();
            }
            else if(!isServiceDomain) {
                addJvmOptions();
            }

            // Copy order matters: pools come before resources, because copyJdbcResources binds
            // each resource to a pool name and reads the DerbyPool flag set while pools are
            // copied.
            if(isCopyDomain) {
                copyJDBCConnectionPools();
                copyJdbcResources();
                // A source without an ejb-container has nothing to copy, so configEjbContainer
                // uses general.processors; isNeedSetCountProcessors made sure that value was asked
                // for in this case.
                if(!isEjbContainerSourceExists()) {
                    configEjbContainer();
                }
                else {
                    copyEjbContainer();
                }
                // Each of these four steps reads its own part of the source domain.xml and applies
                // it with set or create commands.
                copyThreadPool();
                copyEjbTimeService();
                copyRestListener();
                copySystemProperties();
            }
            else if (frontProperties != null) {
                //создание пуллеров соединения для фронта
                createJdbcResources();
                //задание свойств пуллеров
                configEjbContainer();
                // Front and connector share the same processor-based sizing. When both property
                // sets are present, these set commands run twice with the same values.
                configThreadPool();
                configEjbTimeService();
                // The REST listener is created only for a front domain, with its port derived from
                // the admin port.
                createRestListener();
            }

            // fias pools and resources are built from fiasProperties in every run that is not a
            // copy and has fias settings, loaded or prompted, apart from front and connector.
            if(fiasProperties != null && !isCopyDomain) {
                createJdbcResourcesFias();
            }

            // JMS creation is tied to the connector setup, so -addJms with neither connector
            // settings nor a copy creates nothing.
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

            // In copy mode the JMS resources come from the source domain.xml instead of the fixed
            // list of createJms().
            if(isCopyDomain && isAddJms) {
                copyJms();
            }

            // Service steps: http-listener-1 is disabled, the certificate is exported from the
            // domain keystore into domainCertFolderPath, and the password alias and the PDF system
            // properties are created.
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
            // The final stop and start put changes that need a restart, such as JVM options and
            // new listeners, in force when the tool ends.
            startDomainWithDebug();
        } finally {
            // Runs even when a step throws, so a password typed at the prompt does not stay on
            // disk. A file given with -passwordFile is never deleted here.
            if(passwordFile != null && !isHasExternalPasswordFile) {
                Files.delete(passwordFile);
            }
        }

        // Reached only when every step succeeded; a failure leaves through the exception after the
        // finally block.
        System.out.print("Настройка домена завершена\n");
    }

    /**
     * Lists the fixed connection factories and queues of a connector domain, keyed by asadmin
     * resource type. createJms(Map) then creates only those not yet present.
     */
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
        // mq.sys.dmq is the only name without the jms/ prefix; createJms(Map) gives it the
        // physical name dmq instead of cutting off a prefix.
        jmsByType.get("javax.jms.Queue").add("mq.sys.dmq");

        createJms(jmsByType);
    }

    /**
     * Creates the JMS resources of each type that the domain does not list yet. The lists in the
     * map are changed in place: names found by list-jms-resources are removed before creation, so
     * a rerun creates nothing new. The Name property is the JNDI name without its first four
     * characters, so jms/Smev3Queue gets Name=Smev3Queue; mq.sys.dmq gets Name=dmq.
     */
    private static void createJms(Map<String, List<String>> jmsByType) {
        if(!jmsByType.isEmpty()) {
            for(String type : jmsByType.keySet()) {
                // Existing names are listed per type, so a name that exists under another type is
                // still created under this one.
                Set<String> existingJmsResources = executeListCommand("list-jms-resources --restype " + type);
                //создание только несуществующих
                jmsByType.get(type).removeAll(existingJmsResources);
                for(String jndiName : jmsByType.get(type)) {
                    if(jndiName.equals("mq.sys.dmq")) {
                        executeCommand("create-jms-resource --enabled --restype " + type
                                + " --property Name=dmq " + jndiName);
                    }
                    else {
                        executeCommand("create-jms-resource --enabled --restype " + type
                                + " --property Name=" + jndiName.substring(4) + " " + jndiName);
                    }
                }
            }
        }
    }

    //создание слушателя для rest
    private static void createRestListener() {
        // Adds a REST listener with its own thread pool and protocol unless a listener named
        // rest-listener exists. The port is 35 above the admin port, in line with createDomain's
        // port base: admin 5848 gives 5883, while the default 4848 gives 8083 instead of 4883. The
        // thread pool size and the connection limit both equal general.processors, which
        // mainProperties must hold.
        String listenerName = "rest-listener";
        int intPort = domainPort == 4848 ? 8083 : (domainPort - 48) + 83;
        String port = String.format("%d", intPort);
        if(StringUtils.isNoneBlank(port)) {
            // An existing rest-listener is kept as it is; its port and pool are not checked.
            if(!listNetworkListeners().contains(listenerName)) {
                int processors = Integer.parseInt(mainProperties.getProperty("general.processors"));

                String threadPoolName = "rest-thread-pool";
                String protocolName = "rest-protocol";
                // Thread pool and protocol are created before the listener that names them, and
                // create-http adds the HTTP settings to the protocol just made.
                executeCommand("create-threadpool --maxthreadpoolsize " + processors + " " + threadPoolName);
                executeCommand("create-protocol --securityenabled=false " + protocolName);
                executeCommand("create-http --default-virtual-server=server --max-connection " + processors
                        + " " + protocolName);
                executeCommand("create-network-listener --enabled=true --threadpool " + threadPoolName
                        + " --protocol " + protocolName + " --listenerport " + port + " " + listenerName);
            }
        }
    }

    /**
     * Names of the domain's network listeners, one per output line of list-network-listeners.
     */
    private static Set<String> listNetworkListeners() {
        return executeListCommand("list-network-listeners");
    }

    /** Параметры EJB-контейнера домена */
    private static void configEjbContainer() {
        // Sizes the EJB container from general.processors. max-pool-size and thread-max-pool-size
        // are 15 per processor and thread-core-pool-size is 2 per processor, so 4 processors give
        // 60, 60 and 8. The queue, keep-alive and flag values are fixed. Integer.parseInt throws
        // when general.processors is missing or not a number.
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
        // thread-pool-1 gets 20 threads per processor plus 100, so 4 processors give 180.
        // general.processors must be a number.
        int processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        /// поле thread-pool-1.max-thread-pool-size
        executeCommand("set configs.config.server-config.thread-pools.thread-pool.thread-pool-1.max-thread-pool-size="
                + (processors * 20 + 100));
    }

    //копирование параметров пуллов потоков
    private static void copyThreadPool() {
        // Takes max-thread-pool-size of thread-pool-1 from the source and falls back to 20 per
        // processor plus 100 only when the source value is blank. processors stays null when
        // mainProperties lacks a value; isNeedSetCountProcessors asks for it whenever the source
        // value is blank. The lookup throws when the source has no thread-pool-1 or more than one.
        Integer processors = null;
        if(mainProperties != null
                && StringUtils.isNoneBlank(mainProperties.getProperty("general.processors", null))) {
            processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        }
        String maxThreadPoolSizeXPath
                = "/domain/configs/config[@name='server-config']/thread-pools/thread-pool[@name='thread-pool-1']";
        String maxThreadPoolSize = obtainSourceAttributeValueByPathFromDomainXml(
                maxThreadPoolSizeXPath, "max-thread-pool-size");

        if(StringUtils.isBlank(maxThreadPoolSize) && processors != null) {
            maxThreadPoolSize = String.format("%d", (processors * 20 + 100));
        }

        /// поле thread-pool-1.max-thread-pool-size
        executeCommand("set configs.config.server-config.thread-pools.thread-pool.thread-pool-1.max-thread-pool-size="
                + maxThreadPoolSize);
    }

    /** Поле timer-datasource EJB таймера */
    private static void configEjbTimeService() {
        // Points the timer service at jdbc/__TimerPool, the one JDBC resource that
        // copyJdbcResources and the pool copy leave to the new domain's own setup.
        String timerDataSource = "jdbc/__TimerPool";
        executeCommand("set configs.config.server-config.ejb-container.ejb-timer-service.timer-datasource="
                + timerDataSource);
    }

    //копирование свойств таймера
    private static void copyEjbTimeService() {
        // Only timer-datasource is copied; other timer service attributes keep the new domain's
        // values.
        String ejbContainerTimerServicePattern
                = "configs.config.server-config.ejb-container.ejb-timer-service";
        String timerDataSourceAttrName = "timer-datasource";

        String timerDataServiceXPath
                = "/domain/configs/config[@name='server-config']/ejb-container/ejb-timer-service";
        // The node count is checked first because obtainSourceAttributeValueByPathFromDomainXml
        // throws when the node is missing. A node present without the attribute yields an empty
        // value.
        String timerDataSource = sourceXpathReader.obtainNodeList(timerDataServiceXPath).getLength() == 0 ? ""
                : obtainSourceAttributeValueByPathFromDomainXml(timerDataServiceXPath, timerDataSourceAttrName);
        // A source domain without a timer service or timer datasource falls back to the default
        // jdbc/__TimerPool.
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
        // The eight resource names of the front application. Each maps to a pool through the key
        // jdbc.resource.<name> in frontProperties; names with no pool are skipped, and several
        // names may share one pool.
        List<String> resourceNames = Arrays.asList("pbMainBase", "pbMainBaseDeletedDocuments",
                "pbMainBaseExtData", "pbMainBaseMultimedia", "pbLogBase", "searchAppBase",
                "pbAmlExchangeIn", "pbAmlExchangeOut");

        // Pool names behind searchAppBase and its XA twin, empty when front has no searchAppBase
        // pool. They decide below which pools are XA, which get a NonJTA twin and which pool
        // jdbc/searchAppBaseXA uses.
        String searchAppBasePoolName = "";
        String searchAppBaseXAPoolName = "";

        Set<String> connectionPools = new HashSet<String>();
        for (String resourceName : resourceNames) {
            String poolName = frontProperties.getProperty("jdbc.resource." + resourceName, null);
            if(StringUtils.isNoneBlank(poolName)) {
                connectionPools.add(poolName);
            }

            // A searchAppBase pool named SearchPool gets the XA pool SearchPoolXA. H2Pool has no
            // separate XA pool, so both names are H2Pool.
            if ("searchAppBase".equals(resourceName) && StringUtils.isNoneBlank(poolName)) {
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

        // The XA twin is added only when it was not configured by hand and the base search pool is
        // not yet on the server. Its six jdbc.pool keys are copied from the base pool so that it
        // reaches the same database, and jdbc.resource.searchAppBaseXA records its name. For
        // H2Pool the twin is the base itself, already in the set, so nothing is added.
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

        // The pool behind pbMainBase. createXAPool below keeps it a plain pool except for postgres
        // with more than one pool.
        String mainPoolName  = frontProperties.getProperty("jdbc.resource.pbMainBase");

        for (String poolName : connectionPools) {
            // Pools already on the server are left untouched, so a rerun changes neither their
            // settings nor their types.
            if (existingPools.contains(poolName)) {
                continue;
            }

            // The connection data come from the keys jdbc.pool.<pool>.type, host, port, user,
            // password and database, as written by fillOneConnectionPool or found in the front
            // config file.
            String type = frontProperties.getProperty("jdbc.pool." + poolName + ".type");
            String host = frontProperties.getProperty("jdbc.pool." + poolName + ".host");
            String port = frontProperties.getProperty("jdbc.pool." + poolName + ".port");
            String user = frontProperties.getProperty("jdbc.pool." + poolName + ".user");
            String password = frontProperties.getProperty("jdbc.pool." + poolName + ".password");
            String database = frontProperties.getProperty("jdbc.pool." + poolName + ".database");

            Map<String, String> properties = new HashMap<String, String>();

            // Oracle connects through the URL property built below, so server name, port and
            // database name are set only for the other types.
            if (!type.equals("oracle")) {
                properties.put("ServerName", host);
                properties.put("PortNumber", port);
                properties.put("DatabaseName", database);
            }

            properties.put("User", user);
            // Properties travel as name=value pairs, so an equals sign inside the password is
            // escaped: a=b becomes a\=b.
            if (password.contains("=")) {
                password = password.replaceAll("=", "\\\\=");
            }

            properties.put("Password", password);

            String className, classNameXA;

            // Every pool except the main and the search pools is XA, so front with MainPool and
            // LogPool on microsoft gets MainPool plain and LogPool XA. For postgres the main pool
            // is XA too when there is more than one pool, and a lone postgres pool is never XA.
            boolean createXAPool = !poolName.equals(mainPoolName) && !poolName.equals(searchAppBasePoolName);

            if (type.equals("postgres")) {
                className = "org.postgresql.ds.PGConnectionPoolDataSource";
                classNameXA = "org.postgresql.xa.PGXADataSource";
                createXAPool = connectionPools.size() > 1 && !poolName.equals(searchAppBasePoolName);
            } else if (type.equals("microsoft")) {
                className = "com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource";
                classNameXA = "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";
            } else if (type.equals("oracle")) {
                className = "oracle.jdbc.pool.OracleConnectionPoolDataSource";
                classNameXA = "javax.sql.ConnectionPoolDataSource";

                // The URL is escaped for the colon-separated property list. Backslashes are
                // doubled first and each colon then gets a backslash, so
                // jdbc:oracle:thin:@db:1521:main becomes jdbc\:oracle\:thin\:@db\:1521\:main.
                // Doubling afterwards would also double the backslashes just added.
                String propertyValueUrl = "jdbc:oracle:thin:@" + host + ":" + port + ":" + database;
                propertyValueUrl = propertyValueUrl.replaceAll("\\\\", "\\\\\\\\");
                propertyValueUrl = propertyValueUrl.replaceAll(":", "\\\\:");

                properties.put("URL", propertyValueUrl);
            } else {
                // A type other than postgres, microsoft or oracle stops the whole run; pools
                // created earlier in this loop stay.
                throw new RuntimeException("Неизвестный тип базы - " + type);
            }

            // Search pools get no NonJTA twin. Every other pool gets one named <pool>NonJTA, which
            // createJdbcConnectionPool creates beside it.
            Boolean useJTA = !poolName.equals(searchAppBasePoolName) && !poolName.equals(searchAppBaseXAPoolName);

            createJdbcConnectionPool(poolName, className, classNameXA, createXAPool, properties, existingPools,
                    useJTA);
        }

        // Resources are listed after all pools exist, and each is created only when its JNDI name
        // is absent; an existing resource keeps its old pool.
        Set<String> existingResources = listJdbcResources();

        for (String resourceName : resourceNames) {
            String poolName = frontProperties.getProperty(
                    "jdbc.resource." + resourceName, null);
            if(StringUtils.isNoneBlank(poolName)) {
                String jndiName = "jdbc/" + resourceName;

                if (!existingResources.contains(jndiName)) {
                    createJdbcResource(jndiName, poolName);
                }

                // searchAppBase also gets jdbc/searchAppBaseXA, on the XA twin or on H2Pool itself
                // when that is the search pool.
                if ("searchAppBase".equals(resourceName)) {
                    String resourceNameXA = "searchAppBaseXA";
                    String jndiNameXA = "jdbc/" + resourceNameXA;

                    if (!existingResources.contains(jndiNameXA)) {
                        createJdbcResource(jndiNameXA, searchAppBaseXAPoolName);
                    }
                }

                // Resources on non-search pools also get a NonJTA resource: pbLogBase on LogPool
                // gives jdbc/pbLogBaseNonJTA on LogPoolNonJTA.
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



    // *************************************** Вспомогательные методы - работаем с asadmin ***************************************

    /**
     * Создание объектов jdbc resources и connection pools
     *
     * @param resourceNames    - список jdbc-ресурсов
     * @param propertiesSetup  - задаваемые свойства
     */
    private static void createSimpleJdbcResources(List<String> resourceNames, Properties propertiesSetup) {
        // Список poolName
        Set<String> connectionPools = new HashSet<>();
        // Pools are collected from jdbc.resource.<name> for the given names. The set drops
        // duplicates, and a name without a key adds null, which is removed next.
        for (String resourceName : resourceNames) {
            connectionPools.add(propertiesSetup.getProperty("jdbc.resource." + resourceName, null));
        }
        connectionPools.remove(null);

        // Unlike createJdbcResources, pools already on the server are not skipped here;
        // createJdbcConnectionPool checks existingPools itself.
        Set<String> existingPools = listJdbcConnectionPools();
        // Создаем connection pools
        for (String poolName : connectionPools) {
            String type = propertiesSetup.getProperty("jdbc.pool." + poolName + ".type");
            String host = propertiesSetup.getProperty("jdbc.pool." + poolName + ".host");
            String port = propertiesSetup.getProperty("jdbc.pool." + poolName + ".port");
            String user = propertiesSetup.getProperty("jdbc.pool." + poolName + ".user");
            String password = propertiesSetup.getProperty("jdbc.pool." + poolName + ".password");
            String database = propertiesSetup.getProperty("jdbc.pool." + poolName + ".database");

            // Готовим параметры доступа к базе
            Map<String, String> properties = new HashMap<>();
            if (!type.equals("oracle")) {
                properties.put("ServerName", host);
                properties.put("PortNumber", port);
                properties.put("DatabaseName", database);
            }
            properties.put("User", user);
            properties.put("Password", password);

            String className;
            String classNameXA;
            if (type.equals("postgres")) {
                className = "org.postgresql.ds.PGConnectionPoolDataSource";
                classNameXA = "org.postgresql.xa.PGXADataSource";
            } else if (type.equals("microsoft")) {
                className = "com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource";
                classNameXA = "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";
            } else if (type.equals("oracle")) {
                className = "oracle.jdbc.pool.OracleConnectionPoolDataSource";
                classNameXA = "javax.sql.ConnectionPoolDataSource";
                String propertyValueUrl = "jdbc:oracle:thin:@" + host + ":" + port + ":" + database;
                propertyValueUrl = propertyValueUrl.replaceAll("\\\\", "\\\\\\\\");
                propertyValueUrl = propertyValueUrl.replaceAll(":", "\\\\:");
                properties.put("URL", propertyValueUrl);
            } else {
                throw new RuntimeException("Неизвестный тип базы - " + type);
            }
            // pbJSmev gets an idle timeout of 3000 seconds with auto-commit validation on connect.
            // Every pool made here is non-XA and gets no NonJTA twin, since useJTA is false.
            if (Arrays.asList("pbJSmev").contains(poolName)) {
                createJdbcConnectionPool(poolName, className, classNameXA, false, properties, existingPools, 3000, false);
            } else {
                createJdbcConnectionPool(poolName, className, classNameXA, false, properties, existingPools, null, false);
            }
        }
        // Same rule as for front resources: a JNDI name already on the server keeps its pool.
        Set<String> existingResources = listJdbcResources();
        for (String resourceName : resourceNames) {
            String poolName = propertiesSetup.getProperty("jdbc.resource." + resourceName, null);
            if (StringUtils.isNoneBlank(poolName)) {
                String jndiName = "jdbc/" + resourceName;
                if (!existingResources.contains(jndiName)) {
                    createJdbcResource(jndiName, poolName);
                }
            }
        }
    }

    /**
     * Создание jdbc ресурсов для коннектора JSmev
     */
    private static void createJdbcResourcesConnector() {
        // The connector has a single resource, jdbc/pbJSmev, on the pool that connectorProperties
        // names for it.
        List<String> resourceNames = Arrays.asList("pbJSmev");
        createSimpleJdbcResources(resourceNames, connectorProperties);
    }
    
    /**
     * Создание jdbc ресурсов для фиас
     */
    private static void createJdbcResourcesFias() {
        // The fias module has a single resource, jdbc/pbMainBaseFias, on the pool that
        // fiasProperties names for it.
        List<String> resourceNames = Arrays.asList("pbMainBaseFias");
        createSimpleJdbcResources(resourceNames, fiasProperties);
    }

    /**
     * Вызов команды создания jdbc ресурса
     *
     * @param jndiName        - имя jdbc_resource
     * @param poolName        - имя пула соединений
     */
    private static void createJdbcResource(String jndiName, String poolName) {
        // Callers create every pool before any resource that names it.
        executeCommand("create-jdbc-resource " +
                "--connectionpoolid " + poolName +
                " " + jndiName);
    }

    /**
     * Список объектов jdbc resource
     * @return          - Множество имен
     */
    private static Set<String> listJdbcResources() {
        // Each output line is a JNDI name such as jdbc/__TimerPool.
        return executeListCommand("list-jdbc-resources");
    }


    /**
     * Список http листенеров
     * @return          - Множество имен
     */
    private static Set<String> listHttpListeners() {
        // Lines are trimmed because switchHttpOff compares them with the exact name
        // http-listener-1.
        Set<String> existingHttpListeners = executeListCommand("list-http-listeners");
        Set<String> ret = new HashSet<>();
        for (String listenerName : existingHttpListeners) {
            String listenerNameTrimmed = listenerName.trim();
            ret.add(listenerNameTrimmed);
        }
        return ret;
    }

    /**
     * Список объектов jdbc resource базы для развертывания
     * @return          - Множество имен
     */
    private static Set<String> listSourceJdbcResources() {
        // Reads the jdbc-resource elements of the source domain.xml, not of the running server.
        return obtainJdbcResourcesFromDomainXml(sourceXpathReader);
    }

    /**
     * Список объектов jdbc resource
     * @return          - Множество имен
     */
    private static Set<String> obtainJdbcResourcesFromDomainXml(XpathReader xpathReader) {
        Set<String> ret = new HashSet<>();
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-resource");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Each matched element has to carry jndi-name; getNamedItem returns null for a missing
            // attribute, and the call on it then throws.
            String jdbcResourceName = nodes.item(i).getAttributes().getNamedItem("jndi-name").getNodeValue();
            if (StringUtils.isNoneBlank(jdbcResourceName)) {
                ret.add(jdbcResourceName);
            }
        }
        return ret;
    }



    /**
     * Получение имени пула в jdbc ресурсе базы для развертывания
     * @param resourceName      - имя jdbc resource
     * @return                  - имя пула
     */
    private static String obtainPoolNameInSourceJdbcResourceFromDomainXml(String resourceName) {
        // Pool name of one source resource, used by copyJdbcResources to rebind it in the target.
        return obtainPoolNameInJdbcResourceFromDomainXml(sourceXpathReader, resourceName);
    }

    /**
     * Получение имени пула в jdbc ресурсе
     * @param resourceName      - имя jdbc resource
     * @return                  - имя пула
     */
    private static String obtainPoolNameInJdbcResourceFromDomainXml(XpathReader xpathReader, String resourceName) {
        // Returns the pool-name of exactly one matching jdbc-resource. No match and several
        // matches both throw, and a blank pool-name gives an empty result, which copyJdbcResources
        // skips.
        String ret = "";
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-resource[@jndi-name='" + resourceName + "']");
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден jdbc resource c именем '" + resourceName + "'");
        }
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько jdbc resource c именем '" + resourceName + "'");
        }
        String poolName = nodes.item(0).getAttributes().getNamedItem("pool-name").getNodeValue();
        if (StringUtils.isNoneBlank(poolName)) {
            ret = poolName;
        }
        return ret;
    }

    /**
     * Создание jdbc-connection-pool объектов
     *
     * @param name              - название
     * @param className         - java имя класса подключения
     * @param xaPool            - признак транзакционности
     * @param properties        - свойства
     * @param existingPools     - уже имеющиеся пулы
     */
    private static void createJdbcConnectionPool(String name, String className, String classNameXA, boolean xaPool,
                                                 Map<String, String> properties, Set<String> existingPools, Boolean useJTA) {
        // Overload without an idle timeout, so the pool is created with no validation options.
        createJdbcConnectionPool(name, className, classNameXA, xaPool, properties, existingPools, null, useJTA);
    }

    /**
     * Создание jdbc-connection-pool объектов
     *
     * @param name              - название
     * @param className         - java имя класса подключения
     * @param xaPool            - признак транзакционности
     * @param properties        - свойства
     * @param existingPools     - уже имеющиеся пулы
     */
    private static void createJdbcConnectionPool(String name, String className, String classNameXA, boolean xaPool,
                                                 Map<String, String> properties, Set<String> existingPools) {
        // Overload that always adds a NonJTA twin and sets no idle timeout.
        createJdbcConnectionPool(name, className, classNameXA, xaPool, properties, existingPools, null, true);
    }

    /**
     * Создание jdbc-connection-pool объектов
     *
     * @param name              - название
     * @param className         - java имя класса подключения
     * @param xaPool            - признак транзакционности
     * @param properties        - свойства
     * @param existingPools     - уже имеющиеся пулы
     */
    private static void createJdbcConnectionPool(String name, String className, String classNameXA, boolean xaPool,
                                                 Map<String, String> properties, Set<String> existingPools,
                                                 Integer idleTimeout, Boolean useJTA) {
        // The main pool uses the XA class and javax.sql.XADataSource when xaPool is set, otherwise
        // the plain class and ConnectionPoolDataSource. A non-null idleTimeout adds auto-commit
        // validation on connect. Each pool is created only when its name is absent from
        // existingPools, which the caller read beforehand; useJTA is unboxed and must not be null.
        String propertiesString = buildPropertiesString(properties);
        String poolResourceType = xaPool ? "javax.sql.XADataSource" : "javax.sql.ConnectionPoolDataSource";
        String poolClassName = xaPool ? classNameXA : className;
        if (!existingPools.contains(name)) {
            executeCommand("create-jdbc-connection-pool --datasourceclassname " + poolClassName +
                    " --restype " + poolResourceType +
                    (idleTimeout != null ? " --idletimeout "+idleTimeout+" --validationmethod auto-commit --isconnectvalidatereq true":"") +
                    " --property " + propertiesString +
                    " " + name);
        }
        // The twin is a plain pool with non-transactional connections and the same properties,
        // even when the main pool is XA, and never gets the idle timeout.
        if (useJTA){
            String nameNonJTA = name + "NonJTA";
            if (!existingPools.contains(nameNonJTA)) {
                executeCommand("create-jdbc-connection-pool --nontransactionalconnections=true --datasourceclassname " + className +
                        " --restype javax.sql.ConnectionPoolDataSource" +
                        " --property " + propertiesString +
                        " " + nameNonJTA);
            }
        }
    }

    /**
     * Создание jdbc-connection-pool объектов
     *
     * @param name               - название
     * @param poolClassName      - java poolClassName подключения пула
     * @param poolResourceType   - pool resource type
     * @param propertiesString   - строка свойств
     */
    private static void createSimpleConnectionPool(String name, String poolClassName, String poolResourceType,
                                                   String propertiesString) {
        // Used when copying: class, resource type and property string come straight from the
        // source attributes, with no existence check here.
        executeCommand("create-jdbc-connection-pool --datasourceclassname " + poolClassName +
                " --restype " + poolResourceType +
                " --property " + propertiesString +
                " " + name);
    }

    /**
     * Список объектов jdbc connection pool
     * @return          - Множество имен
     */
    private static Set<String> listJdbcConnectionPools() {
        return executeListCommand("list-jdbc-connection-pools");
    }

    /**
     * Список объектов jdbc connection pool в базе для развертывания
     * @return          - Множество имен
     */
    private static Set<String> listSourceJdbcConnectionPools() {
        return obtainJdbcConnectionPoolsFromDomainXml(sourceXpathReader);
    }

    /**
     * Список объектов jdbc connection pool
     * @return          - Множество имен
     */
    private static Set<String> obtainJdbcConnectionPoolsFromDomainXml(XpathReader xpathReader) {
        Set<String> ret = new HashSet<>();
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-connection-pool");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Blank pool names are skipped.
            String poolName = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
            if (StringUtils.isNoneBlank(poolName)) {
                ret.add(poolName);
            }
        }
        return ret;
    }

    /**
     * Свойства пула в базе для развертывания
     * @return          - свойства пула
     */
    private static Map<String, String> obtainSourceJdbcConnectionPoolProperties(String poolName) {
        return obtainJdbcConnectionPoolPropertiesFromDomainXml(sourceXpathReader, poolName);
    }

    /**
     * Свойства пула
     * @return          - свойства пула
     */
    private static Map<String, String> obtainJdbcConnectionPoolPropertiesFromDomainXml(XpathReader xpathReader, String poolName) {
        Map<String, String> ret = new HashMap<>();
        // Collects the property children of the named pool as name to value. An empty map means
        // the pool has no properties or is not in the file.
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-connection-pool[@name='" + poolName + "']/property");
        for (int i = 0; i < nodes.getLength(); i++) {
            String propertyName = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
            String propertyValue = nodes.item(i).getAttributes().getNamedItem("value").getNodeValue();
            if (StringUtils.isNoneBlank(propertyName)) {
                ret.put(propertyName, propertyValue);
            }
        }
        return ret;
    }

    /**
     * Системные свойства в базе для развертывания
     * @return          - системные свойства
     */
    private static Map<String, String> obtainSourceSystemPropertiesFromDomainXml() {
        return obtainSystemPropertiesFromDomainXml(sourceXpathReader);
    }

    /**
     * Системные свойства
     * @return          - системные свойства
     */
    private static Map<String, String> obtainSystemPropertiesFromDomainXml(XpathReader xpathReader) {
        // Reads only the system-property elements of server-config, not those at domain or server
        // level.
        Map<String, String> ret = new HashMap<>();
        String path = "/domain/configs/config[@name='server-config']/system-property";
        NodeList nodes = xpathReader.obtainNodeList(path);
        for (int index = 0; index < nodes.getLength(); index++) {
            String propertyName = nodes.item(index).getAttributes().getNamedItem("name").getNodeValue();
            String propertyValue = nodes.item(index).getAttributes().getNamedItem("value").getNodeValue();
            if (StringUtils.isNoneBlank(propertyName)) {
                ret.put(propertyName, propertyValue);
            }
        }
        return ret;
    }

    /**
     * Аттрибуты пула в базе для развертывания
     * @return          - аттрибуты пула
     */
    private static Map<String, String> obtainSourceJdbcConnectionPoolAttributes(String poolName) {
        return obtainJdbcConnectionPoolAttributesFromDomainXml(sourceXpathReader, poolName);
    }

    /**
     * Аттрибуты пула
     * @return          - аттрибуты пула
     */
    private static Map<String, String> obtainJdbcConnectionPoolAttributesFromDomainXml(XpathReader xpathReader, String poolName) {
        // All attributes of the one pool element, its name included; exactly one element must
        // match, or the method throws.
        Map<String, String> ret = new HashMap<>();
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-connection-pool[@name='" + poolName + "']");
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден connection pool c именем '" + poolName + "'");
        }
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько connection pool c именем '" + poolName + "'");
        }

        NamedNodeMap attributes = nodes.item(0).getAttributes();
        for (int i = 0; i < attributes.getLength(); i++ ) {
            Node attribute = attributes.item(i);
            String attributeName = attribute.getNodeName();
            String attributeValue = attribute.getNodeValue();
            if (StringUtils.isNoneBlank(attributeName)) {
                ret.put(attributeName, attributeValue);
            }
        }
        return ret;
    }

    /**
     * Аттрибуты узла в базе для развертывания
     * @return          - аттрибуты узла
     */
    private static Map<String, String> obtainSourceNodeAttributesByPathFromDomainXml(String path) {
        return obtainNodeAttributesByPathFromDomainXml(sourceXpathReader, path);
    }

    /**
     * Аттрибуты узла
     * @return          - аттрибуты узла
     */
    private static Map<String, String> obtainNodeAttributesByPathFromDomainXml(XpathReader xpathReader, String path) {
        // Same as the pool attribute lookup but for any XPath. copyRestListener relies on it
        // throwing when a thread pool, protocol or http element is missing.
        Map<String, String> ret = new HashMap<>();
        NodeList nodes = xpathReader.obtainNodeList(path);
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден узел по заданному пути '" + path + "'");
        }
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько узлов по заданному пути '" + path + "'");
        }

        NamedNodeMap attributes = nodes.item(0).getAttributes();
        for (int i = 0; i < attributes.getLength(); i++ ) {
            Node attribute = attributes.item(i);
            String attributeName = attribute.getNodeName();
            String attributeValue = attribute.getNodeValue();
            if (StringUtils.isNoneBlank(attributeName)) {
                ret.put(attributeName, attributeValue);
            }
        }
        return ret;
    }

    /**
     * Добавление параметров JVM
     */
    private static void addJvmOptions() {
        // Current options come from asadmin get and are split at commas, and each option is then
        // compared as a whole string.
        Set<String> existingOptions = new HashSet<>(Arrays.asList(getAttributeValue("configs.config.server-config.java-config.jvm-options").split(",")));

        // Xmx
        String memoryOption = "-Xmx" + mainProperties.getProperty("general.xmx", "2048") + "m";
        // general.xmx defaults to 2048, giving -Xmx2048m. When that exact option is missing, every
        // existing -Xmx option is deleted first, so the domain ends with one heap limit.
        if (!existingOptions.contains(memoryOption)) {
            existingOptions.stream().filter(opt -> opt.startsWith("-Xmx")).forEach(Main::deleteJvmOption);
            createJvmOption(memoryOption);
        }

        // Прочие опции
        List<String> options = new ArrayList<>();
        // Front domains get the IPv4 preference, the simple mds cache and the Sun HTTP handler
        // options.
        if (frontProperties != null) {
            options.addAll(Arrays.asList("-Djava.net.preferIPv4Stack=true", "-Doracle.mds.cache=simple",
                    "-DUseSunHttpHandler=true"));
        }
        // With general.path.config the connector option points at the detected file name in the
        // domain's config folder, escaped so that its colons and backslashes pass
        // create-jvm-options, which separates options with colons. Without it the default .config
        // path is used. Connector domains also get class loading delegation turned off.
        if (connectorProperties != null) {
            String configPath = "";
            if (StringUtils.isNoneBlank(connectorProperties.getProperty("general.path.config", null))) {
                String configName = obtainNameOfConnectorConfigFile(connectorProperties.getProperty("general.path.config"));
                configPath = DEFAULT_CONNECTOR_CONFIG_PATH_FOLDER + configName;
            }
            configPath = configPath.replaceAll("\\\\", "\\\\\\\\");
            configPath = configPath.replaceAll(":", "\\\\:");
            options.add(JVM_OPTION_JSMEV + "=" + (StringUtils.isNoneBlank(configPath) ? configPath : DEFAULT_CONNECTOR_CONFIG_PATH));
            options.add("-Dfish.payara.classloading.delegate=false");
        }
        // The fias option points to pb-fias.properties, which main copies into the domain's config
        // folder.
        if (fiasProperties != null) {
            options.add("-Dru.welvatec.fias-settings-file=${com.sun.aas.instanceRoot}/config/pb-fias.properties");
        }

        // Прокси прочие
        String httpHost = mainProperties.getProperty("general.proxy.http.host");
        // A proxy is added only when host and port are non-blank after spaces and tabs are
        // removed, and user and password only as a pair. The interactive defaults leave user and
        // password empty, so only host and port are added. Once a host is set, the port, user and
        // pass keys are read without a null check.
        if (StringUtils.isNoneBlank(httpHost)) {
            String httpPort = mainProperties.getProperty("general.proxy.http.port").replaceAll(" ", "").replaceAll("\t", "");
            httpHost = httpHost.replaceAll(" ", "").replaceAll("\t", "");
            if (!httpPort.equals("") && !httpHost.equals("")) {
                options.add("-Dhttp.proxyHost=" + httpHost);
                options.add("-Dhttp.proxyPort=" + httpPort);
                String httpUser = mainProperties.getProperty("general.proxy.http.user").replaceAll(" ", "").replaceAll("\t", "");
                String httpPass = mainProperties.getProperty("general.proxy.http.pass").replaceAll(" ", "").replaceAll("\t", "");
                if (!httpUser.equals("") && !httpPass.equals("")) {
                    options.add("-Dhttp.proxyUser=" + httpUser);
                    options.add("-Dhttp.proxyPassword=" + httpPass);
                }
            }
        }
        // Same rules for HTTPS. These options match no JVM_OPTIONS prefix, so copyJvmOptions
        // neither deletes nor copies them.
        String httpsHost = mainProperties.getProperty("general.proxy.https.host");
        if (StringUtils.isNoneBlank(httpsHost)) {
            String httpsPort = mainProperties.getProperty("general.proxy.https.port").replaceAll(" ", "").replaceAll("\t", "");
            httpsHost = mainProperties.getProperty("general.proxy.https.host").replaceAll(" ", "").replaceAll("\t", "");
            if (!httpsPort.equals("") && !httpsHost.equals("")) {
                options.add("-Dhttps.proxyHost=" + httpsHost);
                options.add("-Dhttps.proxyPort=" + httpsPort);
                String httpsUser = mainProperties.getProperty("general.proxy.https.user").replaceAll(" ", "").replaceAll("\t", "");
                String httpsPass = mainProperties.getProperty("general.proxy.https.pass").replaceAll(" ", "").replaceAll("\t", "");
                if (!httpsUser.equals("") && !httpsPass.equals("")) {
                    options.add("-Dhttps.proxyUser=" + httpsUser);
                    options.add("-Dhttps.proxyPassword=" + httpsPass);
                }
            }
        }

        // Непосредственно добавление на сервер
        for (String option : options) {
            // Compared as whole strings, so an option already present with the same value is not
            // created again.
            if (!existingOptions.contains(option)) {
                createJvmOption(option);
            }
        }
    }

    /**
     * Создание параметра JVM
     *
     * @param option        - опция
     */
    private static void createJvmOption(String option) {
        // Single quotes keep the option one argument in executeCommandInRunTime's split, even if
        // it contains spaces.
        executeCommand("create-jvm-options '" + option + "'");
    }

    /**
     * Удаление параметра JVM
     *
     * @param option        - опция
     */
    private static void deleteJvmOption(String option) {
        // Double quotes serve the same purpose as in createJvmOption.
        executeCommand("delete-jvm-options \"" + option + "\"");
    }

    /**
     * Создание системных параметров
     *
     * @param property        - параметр
     * @param value           - значение
     */
    private static void createSystemProperty(String property, String value) {
        // Делаем необходимые преобразования
        if (value.contains(" ")){
            // A value with a space is wrapped in double quotes after its backslashes are doubled
            // and its colons escaped, so C:\Program Files\lo becomes "C\:\\Program Files\\lo".
            // Other values that look like a path or URL, or whose name mentions url or URL, are
            // put in single quotes unchanged, so C:\lo becomes 'C:\lo'.
            value = value.replaceAll("\\\\", "\\\\\\\\");
            value = value.replaceAll(":", "\\\\:");
            value = value.replaceAll("/", "\\/");
            value = "\"" + value + "\"";
        } else if (property.contains("url") || property.contains("URL") || value.contains("\\") || value.contains("/")) {
            value = "'" + value + "'";
        }
        // Properties go to server-config, the same config that obtainSystemPropertiesFromDomainXml
        // reads in a source domain.
        String target = "server-config";
        executeCommand("create-system-properties " +
                "--target " + target +
                " " + property + "=" + value);
    }

    /**
     * Проверка запуска домена
     *
     * @return                  - признак того запущен или нет домен
     */
    private static boolean isDomainRunning() {
        // Only the exact phrase "<name> not running" counts as stopped; any other output,
        // including one that does not mention the domain, counts as running.
        String output = executeCommand("list-domains");
        return !output.contains(domainName + " not running");
    }

    /**
     * Проверка запуска домена
     *
     * @param asadminPath       - путь до asadmin
     * @param domainName        - наименование домена
     * @return                  - признак того запущен или нет домен
     */
    private static boolean isDomainRunning(Path asadminPath, String domainName) {
        // Runs list-domains without port or credentials, so it works before a password file exists
        // and with the asadmin of another Payara.
        String fullCommand = asadminPath + " list-domains";
        String output = executeCommandInRunTime(fullCommand);
        return !output.contains(domainName + " not running");
    }

    /**
     * Запуск домена
     */
    private static void startDomain() {
        // Plain start without debugging, used only for the IPv4 step.
        executeCommand("start-domain " + domainName);
    }

    /**
     * Запуск домена в режиме отладки
     */
    private static void startDomainWithDebug() {
        // The -d flag starts the domain in debug mode.
        executeCommand("start-domain -d " + domainName);
    }

    /**
     * Остановка домена
     */
    private static void stopDomain() {
        // --kill ends the domain process instead of asking for a normal shutdown.
        executeCommand("stop-domain --kill " + domainName);
    }

    /**
     * Выполнение команды в payara
     *
     * @param command           - команда
     * @return                  - результат
     */
    private static String executeCommand(String command) {
        // Uses the current static asadmin path, port, login and password file, so it works only
        // after parseArguments has set them.
        return executeCommand(asadminPath, domainPort, login, passwordFile, command);
    }

    /**
     * Выполнение команды в payara
     *
     * @param asadminPath       - путь до asadmin
     * @param domainPort        - порт домена
     * @param login             - логин
     * @param passwordFile      - файл с паролем
     * @param command           - команда
     * @return                  - результат
     */
    private static String executeCommand(Path asadminPath, int domainPort, String login, Path passwordFile,
                                         String command) {
        // Строим полный путь вызова команды
        String fullCommand;
        // Credentials are added only as a pair. With a blank login or no password file, asadmin
        // runs with just the port.
        if (StringUtils.isNoneBlank(login) && passwordFile != null) {
            fullCommand = asadminPath + " --port " + domainPort +
                    " --user " + login +
                    " --passwordfile " + passwordFile.toString() + " " + command;
        } else {
            fullCommand = asadminPath + " --port " + domainPort + " " + command;
        }
        return executeCommandInRunTime(fullCommand);
    }

    /**
     * Выполнение командной строки
     *
     * @param fullCommand           - командная строка
     * @return                  - результат
     */
    private static String executeCommandInRunTime(String fullCommand) {
        // Пароли в командной строке скрываются перед выводом
        String maskedCommand = fullCommand.replaceAll("(?i)(password=)[^:\\s'\"]*", "$1*****");
        // The mask covers a case-insensitive password= up to a colon, space or quote:
        // Password=secret:User=app is shown as Password=*****:User=app, and -Dhttp.proxyPassword=x
        // as -Dhttp.proxyPassword=*****. Only printed text and exception messages use the mask;
        // the real command runs unmasked.
        try {
            // The command is split at spaces outside quotes, so a quoted value with spaces stays
            // one argument; the quotes are left for asadmin, which removes them.
            List<String> commandArgs = new ArrayList<>();
            // An unmatched quote is taken as an ordinary character of its argument, so a"b stays
            // the single argument a"b.
            Matcher argMatcher = Pattern.compile("(?:[^\\s\"']|\"[^\"]*\"|'[^']*'|[\"'])+").matcher(fullCommand);
            while (argMatcher.find())
                commandArgs.add(argMatcher.group());
            // No shell is involved; each list entry becomes exactly one process argument.
            Process process = Runtime.getRuntime().exec(commandArgs.toArray(new String[0]));
            InputStream in = process.getInputStream();
            InputStream err = process.getErrorStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
            // The error stream is read in its own thread while standard output is read here, so
            // neither pipe fills up and stalls the command; then the process is awaited.
            Thread errorReader = new Thread(() -> {
                try {
                    IOUtils.copy(err, errorStream);
                } catch (IOException e) {
                }
            });
            errorReader.start();
            IOUtils.copy(in, outputStream);
            errorReader.join();
            process.waitFor();
            process.destroy();
            // Output is decoded as UTF-8 when that is the JVM's default charset and as cp866
            // otherwise.
            String ret = outputStream.toString(obtainCharsetName());
            System.out.println(maskedCommand);
            System.out.println(ret);
            // A positive exit code prints the error output and throws. The catch below wraps that
            // with the masked command, so the caller gets one RuntimeException whose cause holds
            // the detail.
            if (process.exitValue() > 0) {
                System.out.println(errorStream.toString(obtainCharsetName()));
                throw new RuntimeException("Error!!!");
            }
            return ret;
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при выполнении команды '" + maskedCommand + "'", e);
        }
    }

    /**
     * Выполнение команды вывода list информации в payara
     *
     * @param command           - команда
     * @return                  - результаты
     */
    private static Set<String> executeListCommand(String command) {
        // Splits the output at line breaks into a set and drops the line "Command <command>
        // executed successfully." built from the exact command text; order and duplicates are
        // lost. Output lines jdbc/a, jdbc/b and the success line give {jdbc/a, jdbc/b}.
        String output = executeCommand(command);
        Set<String> ret = new HashSet<>(Arrays.asList(output.split("\\r?\\n")));
        ret.remove("Command " + command + " executed successfully.");
        return ret;
    }

    /**
     * Выполнение команды вывода list информации в payara
     *
     * @param asadminPath       - путь до asadmin
     * @param domainPort        - порт домена
     * @param login             - логин
     * @param passwordFile      - файл с паролем
     * @param command           - команда
     * @return                  - результаты
     */
    private static Set<String> executeListCommand(Path asadminPath, int domainPort, String login, Path passwordFile,
                                         String command) {
        // Same as the other overload, but with the connection data passed in rather than taken
        // from the static fields.
        String output = executeCommand(asadminPath, domainPort, login, passwordFile, command);
        Set<String> ret = new HashSet<>(Arrays.asList(output.split("\\r?\\n")));
        ret.remove("Command " + command + " executed successfully.");
        return ret;
    }

    /**
     * Получение значения аттрибута ноды
     * @param path          - путь к ноде в домене
     * @return              - значение аттрибута
     */
    private static String getAttributeValue(String path) {
        // Value of a dotted attribute path on the running target domain, or empty when get prints
        // no line for it.
        return getAttributeValue(asadminPath, domainPort, login, passwordFile, path);
    }



    // Значение атрибута домена через команду asadmin "get"; из вывода отбрасывается строка об успешном выполнении и префикс "path="
    private static String getAttributeValue(Path asadminPath,
            int domainPort, String login, Path passwordFile, String path)
        {
        final String command = "get";

        String output = executeCommand(asadminPath, domainPort, login, passwordFile, command + " " + path);
        
        Set<String> result = new HashSet<>(Arrays.asList(output.split("(\\r?\\n)")));
        result.remove("Command " + command + " executed successfully.");
        
        // The line of the form path=value gives the value, other lines are skipped. For path
        // "server.http-port", the line "server.http-port=8080" yields "8080"; no such line gives "".
        return result.stream().filter(line -> line.startsWith(path + "="))
                .map(line -> line.substring(path.length() + 1)).findFirst().orElse("");
        }




    /**
     * Runs asadmin set with path=value and prints the output lines. It returns true when the
     * success line appears; a non-zero exit already throws in executeCommandInRunTime, so false
     * means the command ended normally without that line.
     */
    private static boolean setAttribute(String pathAndValue)
        {
        final String command = "set";
        
        String output = executeCommand(command + " " + pathAndValue);
        
        Set<String> result = new HashSet<>(Arrays.asList(output.split("(\\r?\\n)")));
        
        System.out.println(result);
        
        return result.contains("Command " + command + " executed successfully.");
        }


    /**
     * Parses the options and rejects conflicting ones before anything is prompted or created. It
     * sets the flags shared by both modes and hands over to parseArgumentsForDomainCopy or
     * parseArguments(CommandLine). Both of those create the target domain, so on return the domain
     * exists and every static field main reads is set.
     */
    private static void parseArguments(String args[]) throws Exception
        {
        Options options = new Options();
        options.addOption("payara", true, "Путь до папки паяра");
        options.addOption("source", true, "Путь до папки домена источника");
        options.addOption("setup", true, "Состав установки для настройки домена");
        options.addOption("domainCopy", false, "Скопировать настройки другого домена");
        options.addOption("addJms", false, "Копировать или создавать стандартные jms ресурсы");
        options.addOption("passwordFile", true, "Файл авторизации в домене");
        options.addOption("domainPort", true, "Порт домена при копировании домена");
        options.addOption("domainName", true, "Порт домена при копировании домена");
        options.addOption("noConnectionPoolAllowed", false, "Допустимо копирование при отсутствии 'ConnectionPool'");
        options.addOption("encoding", true, "Кодировка файла domain.xml");
        options.addOption("pdf", false, "Добавить настройки конвертера pdf");
        options.addOption("preferIPv4Stack", false, "Предпочтительнее использовать IPv4");

        // Quotes and blank arguments are cleaned out of the values before parsing.
        String argsModified[] = normalizeArgs(args);

        CommandLineParser parser = new DefaultParser();
        // An unknown option makes DefaultParser throw, which leaves main before any state is set.
        CommandLine cmd = parser.parse(options, argsModified);

        // Общие параметры
        if (cmd.hasOption("setup") && cmd.hasOption("domainCopy"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainCopy'. "
                    + "Копирование настроек домена не допускает указания состава установки");
        // -domainPort and -domainName belong to the copy; a setup run takes the port and name from
        // mainConfig.properties or from prompts.
        if (cmd.hasOption("setup") && cmd.hasOption("domainPort"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainPort'. "
                    + "Параметр установки 'domainPort' используется с копированием домена");
        if (cmd.hasOption("setup") && cmd.hasOption("domainName"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainName'. "
                    + "Параметр установки 'domainName' используется с копированием домена");
        // -pdf is valid only with -setup s; this line checks that -setup is present, and a later
        // check rejects the other letters.
        if (!cmd.hasOption("setup") && cmd.hasOption("pdf"))
            throw new RuntimeException("Настройки конвертера можно прописать только при установке сервисного приложения");

        // Параметры установки
        if (cmd.hasOption("setup"))
            {
            String setupStr = cmd.getOptionValue("setup");

            // Exactly one letter is allowed: a for fias, f for front, c for connector, s for
            // service. Values such as ac, or an empty value, are refused.
            boolean isSetupCorrect = (setupStr.length() == 1
                    && ("a".equals(setupStr) || "f".equals(setupStr) || "c".equals(setupStr) || "s".equals(setupStr)));

            if (!isSetupCorrect)
                throw new RuntimeException("Не допустимый набор состава установки. Допустима установка только одной версии приложения. ('ФИАС', 'ФронтОфис', 'Сервис' или 'Коннектора')");

            // With a letter other than s, -pdf is refused as well.
            if (! "s".equals(setupStr) && cmd.hasOption("pdf"))
                throw new RuntimeException("Настройки конвертера можно прописать только для сервисного приложения");
            }

        if (cmd.hasOption("domainPort"))
            {
            String strPort = cmd.getOptionValue("domainPort");

            // Only digits are accepted; the port range is not checked here.
            if (StringUtils.isBlank(strPort) || ! Pattern.compile("[0-9]+").matcher(strPort).matches())
                throw new RuntimeException("Указан некорректный порт в параметре 'domainPort'");
            }

        if (cmd.hasOption("domainName"))
            {
            String domainName = cmd.getOptionValue("domainName");

            // Letters and digits only, the same rule the name prompt uses.
            if (StringUtils.isBlank(domainName) || ! Pattern.compile("[a-zA-Z0-9]+").matcher(domainName).matches())
                throw new RuntimeException("Указан некорректное имя домена в параметре 'domainName'");
            }

        // Работа с дополнительными ресурсами. Можно настраивать в том числе и при копировании настроек домена
        if (cmd.hasOption("addJms"))
            isAddJms = true;
        if (cmd.hasOption("pdf"))
            isAddPdf = true;
        
        if (cmd.hasOption("preferIPv4Stack"))
            isPreferIPv4Stack = true;

        // Копирование настроек существующего домена или всё-таки установка нового домена
        if (cmd.hasOption("domainCopy"))
            {
            isCopyDomain = true;

            // Copy mode reads no mainConfig.properties and no application property files;
            // everything comes from the source domain.xml.
            parseArgumentsForDomainCopy(cmd);
            }
        else
            parseArguments(cmd);
        }

    // Без внешнего файла паролей логин и пароль запрашиваются у пользователя и записываются во временный файл
    private static void setPasswordFile(CommandLine cmd) throws Exception
        {
        // -passwordFile names a file that is used as it is, without checking its contents.
        if (cmd.hasOption("passwordFile"))
            {
            String strFilePath = cmd.getOptionValue("passwordFile");

            // A blank value leaves passwordFile null, so the prompts below still run.
            passwordFile = StringUtils.isNoneBlank(strFilePath) ? Paths.get(strFilePath) : null;
            isHasExternalPasswordFile = true;
            }
        if (passwordFile == null)
            {
            // An empty answer keeps the login admin; any non-blank text is accepted as it is.
            login = interrogate("Введите логин для авторизации в домене"
                                + "[Нажмите 'Enter' для ввода логина 'admin' по умолчанию]: ",
                                ".+",
                                "Введите корректный логин",
                                true);
            if (StringUtils.isBlank(login))
                login = "admin";
            String password = interrogate("Введите пароль для авторизации в домене: ",
                                          "\\S+",
                                          "Введите корректный пароль",
                                          false);
            // The file lives in the system temp folder and holds the password as plain text until
            // it is deleted.
            passwordFile = Files.createTempFile("pw", ".file");
            // Also removed when the tool is stopped midway, where main's finally block never runs.
            passwordFile.toFile().deleteOnExit();

            List<String> passwordFileContent = new ArrayList<>();
            // AS_ADMIN_PASSWORD authenticates every asadmin call. AS_ADMIN_ALIASPASSWORD gives
            // create-password-alias its value, so a service domain's alias stores the admin
            // password.
            passwordFileContent.add("AS_ADMIN_PASSWORD=" + password);
            passwordFileContent.add("AS_ADMIN_ALIASPASSWORD=" + password);

            Files.write(passwordFile, passwordFileContent, StandardCharsets.UTF_8);
            }
        }




    /**
     * Collects the copy settings and creates the target domain. The source domain.xml is parsed
     * first because the processor question, the ports and every later copy step read it. The port
     * checks, the password file and create-domain follow in that order, and domainPath and
     * domainPort are set from the new domain at the end.
     */
    private static void parseArgumentsForDomainCopy(CommandLine cmd) throws Exception {

        String strSourcePath = null;
        if (cmd.hasOption("source")) {
            strSourcePath = cmd.getOptionValue("source");
        } else {
            // The prompt repeats until the answer names an existing folder; quotes and outer
            // spaces are stripped first.
            do {
                strSourcePath = interrogate("Введите путь до папки домена источника: ", null,
                        "Введите корректный путь до папки", false);
                strSourcePath = normalizePath(strSourcePath);
                if (!isFolderExist(strSourcePath)) {
                    System.out.println("\r\nНе найдена папка по указанному пути");
                }
            } while (!isFolderExist(strSourcePath));
        }

        sourcePath = StringUtils.isNoneBlank(strSourcePath) ? Paths.get(strSourcePath) : null;

        if (sourcePath != null) {
            File domainSourceDir = sourcePath.toFile();
            // The source domain is named after its folder: .../domains/domain1 gives domain1.
            domainSourceName = domainSourceDir.getName();
        }

        String strPayaraPath;
        if (cmd.hasOption("payara")) {
            strPayaraPath = cmd.getOptionValue("payara");
            // -payara must name a folder with a glassfish subfolder. A wrong option value stops
            // the run; only prompts are retried.
            if (!isFolderExist(strPayaraPath) || !isPayaraFolder(strPayaraPath)) {
                throw new RuntimeException("Скопировать настройки домена не удалось, так как по указанному пути '"
                    + strPayaraPath + " не найдена папка 'паяры' ");
            }
        } else {
            // Same retry rule as the source prompt, with the glassfish subfolder check added.
            do {
                strPayaraPath = interrogate("Введите путь до папки 'паяры': ", null,
                        "Введите корректный путь до папки 'паяры'", false);
                strPayaraPath = normalizePath(strPayaraPath);
                System.out.println("\r\nВведенный путь: " + strPayaraPath);
                if (!isFolderExist(strPayaraPath)) {
                    System.out.println("\r\nНе найдена папка 'паяры' по указанному пути");
                } else if (!isPayaraFolder(strPayaraPath)) {
                    System.out.println("\r\nУказанная папка не является папкой 'паяры' (в ней не обнаружена"
                            + " подпапка с именем glassfish)");
                }
            } while (!isFolderExist(strPayaraPath) || !isPayaraFolder(strPayaraPath));
        }

        if (cmd.hasOption("noConnectionPoolAllowed")) {
            isNoConnectionPoolAllowed = true;
        }

        //Получаем порт домена-источника
        Path sourceConfigPath = sourcePath.resolve("config");
        Path sourceDomainXmlPath = sourceConfigPath.resolve("domain.xml");
        // domain.xml is parsed as UTF-8 unless -encoding names another charset; obtainDomainPort
        // reads the same file separately as UTF-8.
        String encoding = "UTF-8";
        if (cmd.hasOption("encoding")) {
            encoding = cmd.getOptionValue("encoding");
        }
        sourceXpathReader = XpathReader.createInstance(sourceDomainXmlPath.toString(), encoding);

        domainSourcePort = obtainDomainPort(sourceConfigPath);

        // Without -domainPort the copy takes the source admin port, which is allowed only while
        // the source domain is stopped or cannot be checked.
        if (cmd.hasOption("domainPort")) {
            String strDomainPort = cmd.getOptionValue("domainPort");
            if (StringUtils.isNoneBlank(strDomainPort)) {
                domainPort = Integer.parseInt(strDomainPort);
            }
        } else {
            domainPort = domainSourcePort;
        }

        Path asadminSourcePath = null;
        // Guard against a source folder too close to the filesystem root to have a folder three
        // levels up.
        if (sourcePath.getParent() != null && sourcePath.getParent().getParent() != null
                && sourcePath.getParent().getParent().getParent() != null) {
            // For .../payara/glassfish/domains/d1, three parents up is .../payara, whose bin
            // folder holds the source asadmin.
            Path sourcePayaraPath = sourcePath.getParent().getParent().getParent();
            if (isPayaraFolder(sourcePayaraPath.toString())) {
                String asadminName = SystemUtils.IS_OS_WINDOWS ? "asadmin.bat" : "asadmin";
                asadminSourcePath = sourcePayaraPath.resolve("bin").resolve(asadminName);
            }
        }

        // Refuse the copy only when it would reuse the source port and the source domain is
        // running. A source domain sits in <payara>/glassfish/domains, so the source asadmin is
        // looked for in the folder above glassfish; if that folder fails isPayaraFolder, as for a
        // source outside any Payara, this check is skipped.
        if (domainPort == domainSourcePort
                && asadminSourcePath != null
                && isDomainRunning(asadminSourcePath, domainSourceName)) {
            throw new RuntimeException("Скопировать настройки домена не удалось, так как домен источник '"
                    + domainSourceName + "' запущен и использует порт '" + domainPort + "'. "
                    + "Остановите домен, который нужно скопировать или поменяйте порт для копии домена");
        }

        // The processor count is asked only when the source lacks one of the sizing values that
        // copy steps would otherwise compute from it. mainProperties starts empty here because
        // copy mode reads no mainConfig.properties.
        if (isNeedSetCountProcessors()) {
            if (mainProperties == null) {
                mainProperties = new Properties();
            }
            fillPropertyIfBlank(mainProperties, "general.processors",
                    "Количество ядер", "[0-9]+", "Должен содержать количество ядер", false, null);
        }

        // Without -domainName the copy reuses the source folder name, so in the same Payara the
        // existence check below stops it.
        if (cmd.hasOption("domainName")) {
            String domainNameOptionValue = cmd.getOptionValue("domainName");
            if (StringUtils.isNoneBlank(domainNameOptionValue)) {
                domainName = domainNameOptionValue;
            }
        } else {
            domainName = domainSourceName;
        }

        // A domain of the same name already in the chosen Payara stops the copy, so nothing is
        // overwritten.
        if (isDomainExist(strPayaraPath, domainName)) {
            throw new RuntimeException("Скопировать настройки домена не удалось, так как по указанному пути '"
                    + strPayaraPath + "' домен '" + domainName + "' уже существует");
        }

        Path payaraPath = Paths.get(strPayaraPath);
        String asadminName = SystemUtils.IS_OS_WINDOWS ? "asadmin.bat" : "asadmin";
        asadminPath = payaraPath.resolve("bin").resolve(asadminName);

        // create-domain below stores this login and password as the new domain's admin
        // credentials, and every later command reuses them.
        setPasswordFile(cmd);

        // Refuses a port that a running domain of the target Payara already uses.
        if (isDomainPortExistAndDomainRunning(asadminPath, strPayaraPath, domainPort)) {
            throw new RuntimeException("Ну удалось скопировать домен, так как порт домена '" + domainPort + "' "
                    + "уже используется в паяре '" + strPayaraPath + "'");
        }

        createDomain(asadminPath, domainName, domainPort);

        domainPath = payaraPath.resolve("glassfish").resolve("domains").resolve(domainName);

        Path configPath = domainPath.resolve("config");

        // The admin port is read back from the new domain.xml, so later commands use the port the
        // domain actually got.
        domainPort = obtainDomainPort(configPath);
    }


	/**
	 * Collects the settings for a new domain: the source folder, the Payara folder,
	 * mainConfig.properties, the domain name and port, then the setup type and its property files,
	 * prompting for anything missing. It ends by creating the domain. The prompts come in a fixed
	 * order, so answers typed ahead on the console are used in that order.
	 */
	private static void parseArguments(CommandLine cmd) throws Exception {
		// Only -setup s marks a service domain here; without -setup the type prompt below can
		// still do so.
		isServiceDomain = cmd.hasOption("setup") && "s".equals(cmd.getOptionValue("setup"));
		String strSourcePath = null;
		if (cmd.hasOption("source")) {
			strSourcePath = cmd.getOptionValue("source");
		} else if (!isServiceDomain) {
			// The loop ends on Enter, meaning no copy, or on an existing folder. Service domains
			// skip this question.
			while (true) {
				// Запрашиваем путь к папке с приложением
				strSourcePath = interrogate(
						"Введите путь до папки с библиотеками и настройками (lib config) или путь до папки источника"
								+ "(или нажмите 'Enter' , если не требуется копирование библиотек): ",
						null, "Введите корректный путь до папки", true);
				strSourcePath = normalizePath(strSourcePath);
				if (StringUtils.isBlank(strSourcePath) || isFolderExist(strSourcePath)) {
					break;
				} else {
					System.out.println("\r\nНе найдена папка по указанному пути");
				}
			}
		}

		sourcePath = StringUtils.isNoneBlank(strSourcePath) ? Paths.get(strSourcePath) : null;

		if (sourcePath != null) {
			File domainSourceDir = sourcePath.toFile();
			domainSourceName = domainSourceDir.getName();
		}

		String strPayaraPath;
		// payaraPath
		if (cmd.hasOption("payara")) {
			strPayaraPath = cmd.getOptionValue("payara");
			if (!isFolderExist(strPayaraPath) || !isPayaraFolder(strPayaraPath)) {
				throw new RuntimeException("Настроить домен не удалось, так как по указанному пути "
						+ "'" + strPayaraPath + " не найдена папка 'паяры'");
			}
		} else {
			do {
				strPayaraPath = interrogate("Введите путь до папки 'паяры': ", null,
						"Введите корректный путь до папки", false);
				strPayaraPath = normalizePath(strPayaraPath);
				if (!isFolderExist(strPayaraPath)) {
					System.out.println("\r\nНе найдена папка 'паяры' по указанному пути");
				} else if (!isPayaraFolder(strPayaraPath)) {
					System.out.println(
							"\r\nУказанная папка не является папкой 'паяры' (в ней не обнаружена подпапка с именем glassfish)");
				}
			} while (!isFolderExist(strPayaraPath) || !isPayaraFolder(strPayaraPath));
		}

		if (!isServiceDomain) {
			// mainConfig.properties is looked for beside the jar. A missing or unreadable file
			// leaves mainProperties null, and the general values are then asked for later; service
			// domains never read it.
			try (InputStream input = new FileInputStream(obtainConfigPath("mainConfig.properties").toFile());) {
				mainProperties = new Properties();
				mainProperties.load(input);
			} catch (Exception ex) {
				mainProperties = null;
			}
		}

		Path payaraPath = Paths.get(strPayaraPath);

		String asadminName = SystemUtils.IS_OS_WINDOWS ? "asadmin.bat" : "asadmin";
		asadminPath = payaraPath.resolve("bin").resolve(asadminName);

		// general.domainName in mainConfig.properties wins over the prompt and is not checked
		// against the prompt's pattern.
		if (mainProperties != null && !StringUtils.isBlank(mainProperties.getProperty("general.domainName", null))) {
			domainName = mainProperties.getProperty("general.domainName");
		} else {
			domainName = interrogate("Введите имя домена: ", "[a-zA-Z0-9]+",
					"Введите корректное имя домена", false);
		}
		if (isDomainExist(strPayaraPath, domainName)) {
			throw new RuntimeException("Ну удалось настроить домен, так по указанному пути '" + strPayaraPath
					+ "' домен '" + domainName + "' уже существует");
		}

		if (mainProperties == null || StringUtils.isBlank(mainProperties.getProperty("general.domainPort", null))) {
			while (true) {
				// Enter gives 4848, and the prompt repeats while a running domain of this Payara
				// uses the port. A port taken from mainConfig.properties is not retried: a busy
				// one stops the run.
				String strDomainPort = interrogate("Введите порт домена[Нажмите 'Enter' для ввода порта '4848' по умолчанию]: ", "[0-9]+",
						"Введите корректный порт домена", true);
				domainPort = 4848;
				if (StringUtils.isNoneBlank(strDomainPort)) {
					domainPort = Integer.parseInt(strDomainPort);
				}
				if (!isDomainPortExistAndDomainRunning(asadminPath, strPayaraPath, domainPort)) {
					break;
				}
				System.out.println("\r\nПорт домена '" + domainPort + "' уже используется. Введите другой порт.");
			}
		} else {
			String strDomainPort = mainProperties.getProperty("general.domainPort");
			domainPort = Integer.parseInt(strDomainPort);
			if (isDomainPortExistAndDomainRunning(asadminPath, strPayaraPath, domainPort)) {
				throw new RuntimeException("Ну удалось настроить домен, так как указанный порт домена в настройках '"
						+ strDomainPort + "' уже используется");
			}
		}

		// domainPath is set before the domain exists; createDomain at the end makes this folder.
		domainPath = payaraPath.resolve("glassfish").resolve("domains").resolve(domainName);

		Set<String> configNames = new HashSet<>();
		// Without -setup the type comes from the config files beside the jar, and every file found
		// is loaded, so front, connector and fias can be set up together. The type is asked only
		// when none is found, and service can be chosen only there or with -setup s.
		if (!cmd.hasOption("setup")) {
			List<String> existingConfigFileNames = obtainConfigFileNames();
			if (existingConfigFileNames.isEmpty()) {
				String domainType = interrogate(
						"Для какого типа приложения настраивается домен(front, fias, connector, service)?: ",
						"(front)|(fias)|(connector)|(service)",
						"Возможные значения: front, fias, connector, service", false);
				switch(domainType) {
					case "front":
						configNames.add("frontConfig.properties");
						break;
					case "fias":
						configNames.add("fiasConfig.properties");
						break;
					case "connector":
						configNames.add("connectorConfig.properties");
						break;
					case "service":
						isServiceDomain = true;
						isAskToAddPdf = true;
						break;
				}
			} else {
				for (String configFileName : CONFIG_FILES_NAMES) {
					if (existingConfigFileNames.contains(configFileName)) {
						configNames.add(configFileName);
					}
				}
			}
		} else {
			String setupStr = cmd.getOptionValue("setup");
			// The letter was already checked to be one of a, c, f or s, so the loop runs once and
			// hits one of these cases.
			for (int i = 0; i < setupStr.length(); i++) {
				char setupLetter = setupStr.charAt(i);
				switch (setupLetter) {
				case 'a':
					configNames.add("fiasConfig.properties");
					break;
				case 'c':
					configNames.add("connectorConfig.properties");
					break;
				case 'f':
					configNames.add("frontConfig.properties");
					break;
				case 's':
					isServiceDomain = true;
					isAskToAddPdf = true;
					break;
				}
			}
		}

		for (String fileName : configNames) {
			// A file that cannot be read is skipped without a message. Its properties stay null
			// and are asked for below, since configNames still lists it.
			try (InputStream input = new FileInputStream(obtainConfigPath(fileName).toFile());) {
				Properties properties = new Properties();
				properties.load(input);
				switch (fileName) {
				case "frontConfig.properties":
					frontProperties = properties;
					break;
				case "connectorConfig.properties":
					connectorProperties = properties;
					break;
				case "fiasConfig.properties":
					fiasProperties = properties;
					break;
				}
			} catch (Exception ex) {
			}
		}
		
		// Service questions: an existing export folder first, then the PDF settings, which wait in
		// systemProperties until createSystemProperties writes them.
		if (isServiceDomain) {
			do {
				domainCertFolderPath = interrogate(
						"Введите путь до папки для экспорта сертификата домена: ",
						null,
						"Введите корректный путь до папки", false);
				domainCertFolderPath = normalizePath(domainCertFolderPath);
				if (!isFolderExist(domainCertFolderPath)) {
					System.out.println("\r\nНе найдена папка для экспорта сертификата домена по указанному пути");
				}
			} while (!isFolderExist(domainCertFolderPath));
			
			if (isAskToAddPdf) {
				String answer = interrogate("Добавить настройки PDF конвертера?(y/n): ", "(y)|(n)",
						"Ответ должен быть y или n", false);
				if ("y".equals(answer)) {
					isAddPdf = true;
				}
			}
			if (isAddPdf) {
				String pdfConverterEngineAlias = interrogate("Введите тип pdf конвертера(microsoft или libre): ",
						"(microsoft)|(libre)", "Тип должен быть 'microsoft' или 'libre'", false);
				String pdfConverterEngineValue = pdfConverterEngineAlias + "-office";
				systemProperties.put(WORD_TO_PDF_ENGINE_OPTION, pdfConverterEngineValue);
				// For libre, the install folder must exist and is stored normalized; microsoft
				// needs no further settings.
				if ("libre".equals(pdfConverterEngineAlias)) {
					String libreHomePath;
					while (true) {
						libreHomePath = interrogate("Путь до папки установки LibreOffice: ",
								null, "Введите корректный путь до папки", false);
						libreHomePath = normalizePath(libreHomePath);
						if (isFolderExist(libreHomePath)) {
							break;
						} else {
							System.out.println("\r\nПуть до папки установки LibreOffice не найден");
						}
					}
					systemProperties.put(LIBRE_OFFICE_HOME_OPTION, libreHomePath);
					// The pattern accepts only one port number.
					String librePorts = interrogate("Порты для запуска LibreOffice: ", "[0-9]+",
							"Введите корректный номер порта", false);
					systemProperties.put(LIBRE_PORT_NUMBERS_OPTION, librePorts);
				}
			}
		}

		// Runs only when no mainConfig.properties was loaded; the proxy questions are asked only
		// when fias is part of the setup.
		if (mainProperties == null && !isServiceDomain) {
			mainProperties = new Properties();
			Boolean isUseProxy = configNames.contains("fiasConfig.properties");
			fillMainPropertiesManually(isUseProxy);
		}

		// Prompt fills share connectionPoolsNames, so a connector filled after front may choose
		// any pool named for front.
		if (frontProperties == null && configNames.contains("frontConfig.properties")) {
			frontProperties = new Properties();
			fillFrontPropertiesManually();
		}

		if (connectorProperties == null && configNames.contains("connectorConfig.properties")) {
			connectorProperties = new Properties();
			fillConnectorPropertiesManually();
		}

		if (fiasProperties == null && configNames.contains("fiasConfig.properties")) {
			fiasProperties = new Properties();
			fillFiasPropertiesManually();
		}

		// The password file comes after all other questions and before create-domain, which needs
		// it.
		setPasswordFile(cmd);

		createDomain(asadminPath, domainName, domainPort);
	}

	/**
	 * Keeps the CONFIG_FILES_NAMES entries for which obtainConfigPath finds a file; the exception
	 * it throws for a missing file is what marks a name as absent.
	 */
	private static List<String> obtainConfigFileNames() {
		List<String> ret = new ArrayList<>();
		for (String fileName : CONFIG_FILES_NAMES) {
			try {
				Path configPath = obtainConfigPath(fileName);
				if (configPath != null) {
					ret.add(fileName);
				}
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * True for files and folders alike, since only existence is checked.
	 */
	private static boolean isFileExist(String path) {
		boolean ret = false;
		File file = Paths.get(path).toFile();
		if (file.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * A path string that Paths.get rejects counts as not existing.
	 */
	private static boolean isFolderExist(String path) {
		try {
			Path folderPath = Paths.get(path);
			return Files.exists(folderPath) && Files.isDirectory(folderPath);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Looks in the folder containing the jar for the first entry whose name ends with the given
	 * name, so a prefixed name like test-frontConfig.properties also matches. listFiles gives no
	 * fixed order when several entries match, and nothing matching throws.
	 */
	private static Path obtainConfigPath(String propertyFileName) {
		File jarFile;
		try {
			jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		for (File file : jarFile.getParentFile().listFiles()) {
			if (file.getName().endsWith(propertyFileName)) {
				return file.toPath();
			}
		}
		throw new RuntimeException(
				"Не удалось обнаружить файл с настройками в папке '" + jarFile.getParent() + "'");
	}


  /**************************************************************************/
  /** Взять номер порта административной консоли */
  private static int obtainDomainPort (Path configPath) throws Exception {
    // Finds the first network-listener tag carrying name="admin-listener" by regular expression on
    // the raw text and takes its port attribute, so <network-listener port="5848" ...
    // name="admin-listener"> gives 5848. Without such a tag or port it returns 4848, and a missing
    // domain.xml throws.
    final String domainXml = new String (Files.readAllBytes (configPath.resolve ("domain.xml")), StandardCharsets.UTF_8);
    final Pattern patternLine = Pattern.compile ("<network-listener[^>]*name=\"admin-listener\"[^>]*>");
    final Matcher matcherLine = patternLine.matcher (domainXml);
    // нашли строку
    if (matcherLine.find ()) {
      final String line = matcherLine.group ();
      final Pattern patternPort = Pattern.compile ("port=\"(\\d+)\"");
      final Matcher matcherPort = patternPort.matcher (line);
      // нашли порт в строке
      if (matcherPort.find ()) {
        return Integer.parseInt (matcherPort.group (1));
      }
    }
    return 4848;
  }

  /**************************************************************************/
  /** Добавить ejb-container */
  private static void addEjbContainer () throws Exception{
    // Inserts an empty ejb-container right after the server-config opening tag when the file has
    // no <ejb-container>, or when the first one lies after the default-config opening tag. Only
    // that exact text without attributes is searched for, and only its first occurrence. The file
    // is rewritten as UTF-8, so the domain must be stopped.
    final Path configPath = domainPath.resolve ("config");
    final Path domainXmlPath = configPath.resolve ("domain.xml");
    String domainXml = new String (Files.readAllBytes (domainXmlPath), StandardCharsets.UTF_8);
    final int indexOfEjbContainer = domainXml.indexOf ("<ejb-container>");
    final int indexOfDefaultConfig = domainXml.indexOf ("<config name=\"default-config\">");
    final String serverConfigTag = "<config name=\"server-config\">";
    final int indexOfServerConfig = domainXml.indexOf (serverConfigTag);
    // Если его еще не добавили в server-config, то добавим
    if (indexOfEjbContainer < 0 || (indexOfDefaultConfig >= 0 && indexOfEjbContainer > indexOfDefaultConfig)) {
      int ind = indexOfServerConfig + serverConfigTag.length ();
      domainXml = domainXml.substring (0, ind) + "<ejb-container></ejb-container>" + domainXml.substring (ind);
      Files.write (domainXmlPath, domainXml.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**************************************************************************/
  /** Копирование файла */
  private static void copyFile (Path sourceDirPath, Path targetDirPath, String fileName) throws Exception {
    // Copies one file by name and replaces any existing target. A missing source file is skipped
    // silently, and the target folder must exist.
    final Path sourcePath = sourceDirPath.resolve (fileName);
    if (Files.exists (sourcePath)) {
      final Path targetPath = targetDirPath.resolve (sourcePath.getFileName ());
      if (Files.exists (targetPath)) {
        Files.delete (targetPath);
      }
      Files.copy (sourcePath, targetPath);
    }
  }

  /**************************************************************************/
  /** Построить строку с параметрами */
  private static String buildPropertiesString (Map<String, String> props) {
    // Joins the entries as name=value separated by colons, the asadmin --property form, for
    // example User=app:Password=x; entry order follows the map and is not fixed.
    final List<String> propsList = new ArrayList<>();
    props.forEach ((propName, propValue) -> {propsList.add (propName + "=" + propValue);});
    return StringUtils.join (propsList, ":");
  }

  /**************************************************************************/
  /** Заполнить настройки общих свойств вручную */
  private static void fillMainPropertiesManually (final Boolean isUseProxy) {
    // Asks for heap size and processor count, and for proxy settings only when isUseProxy is true.
    // A blank host answer stores localhost, so port, user and password are always asked after a
    // yes. Blank user and password store empty values, which addJvmOptions treats as no proxy
    // login.
    System.out.println ("<<Общие настройки>>\r\n");
    fillProperty (mainProperties, "general.xmx", "Объем оперативной памяти в мегабайтах", "[0-9]+", "Должен содержать количество в мегабайтах", false, null);
    fillProperty (mainProperties, "general.processors", "Количество ядер", "[0-9]+", "Должен содержать количество ядер", false, null);
    if (Boolean.TRUE.equals (isUseProxy)) {
      String answer = interrogate ("Настроить http proxy?(y/n): ", "(y)|(n)", "Ответ должен быть y или n", false);
      if ("y".equals (answer)) {
        fillProperty (mainProperties, "general.proxy.http.host", "Хост для http прокси сервера", HOST_PATTERN, "Должен быть задан хост прокси сервера", true, "localhost");
        final String httpProxyHost = mainProperties.getProperty ("general.proxy.http.host");
        // если ничего не написали, то считаем что просто нет прокси сервера
        if (StringUtils.isNoneBlank(httpProxyHost)) {
          fillProperty(mainProperties, "general.proxy.http.port","Порт для http прокси сервера", "[0-9]+", "Должен быть задан номер порта", true, "8000");
          fillProperty(mainProperties, "general.proxy.http.user","Логин для http прокси сервера", "[a-zA-Z0-9]+", "Логин должен состоять из латинских букв и цифр ", true, "");
          fillProperty(mainProperties, "general.proxy.http.pass","Пароль для http прокси сервера", "[\\S]*", "Задайте корректный пароль", true, "");
        }
      }
      answer = interrogate("Настроить https proxy?(y/n): ", "(y)|(n)", "Ответ должен быть y или n", false);
      if ("y".equals (answer)) {
        fillProperty(mainProperties, "general.proxy.https.host", "Хост для https прокси сервера(по умолчанию localhost)", HOST_PATTERN, "Должен быть задан хост прокси сервера", true, "localhost");
        final String httpsProxyHost = mainProperties.getProperty ("general.proxy.https.host");
        // если ничего не написали, то считаем что просто нет прокси сервера
        if (StringUtils.isNoneBlank(httpsProxyHost)) {
          fillProperty(mainProperties, "general.proxy.https.port","Порт для http прокси сервера(по умолчанию 8000)", "[0-9]+", "Должен быть задан номер порта", true, "8000");
          fillProperty(mainProperties, "general.proxy.https.user","Логин для http прокси сервера", "[a-zA-Z0-9]+", "Логин должен состоять из латинских букв и цифр ", true, "");
          fillProperty(mainProperties, "general.proxy.https.pass","Пароль для http прокси сервера", "[\\S]*", "Задайте корректный пароль", true, "");
        }
      }
    }
  }

  /**************************************************************************/
  /** Заполнить настройки приложения "Фронт" */
  private static void fillFrontPropertiesManually () {
    // Pools are asked for in a loop before resources, because each resource question offers only
    // the pool names collected so far.
    System.out.println ("<<Настройки домена для приложения 'фронт'>>\r\n");
    fillConnectionPoolsManually (frontProperties, true);
    final List<String> resourceNames = Arrays.asList ("pbMainBase", "pbMainBaseDeletedDocuments", "pbMainBaseExtData", "pbMainBaseMultimedia", "pbLogBase", "searchAppBase", "pbAmlExchangeIn", "pbAmlExchangeOut");
    fillJdbcResourcesManually (frontProperties, resourceNames);
    final List<String> authenticationTypes = Arrays.asList ("jdbc", "ldap");
    // The answers for authentication.type and authorization.type are checked against the mask
    // (jdbc)|(ldap), so each must be exactly jdbc or ldap.
    final List<String> authenticationTypeMasks = new ArrayList<> ();
    for (final String authenticationType : authenticationTypes) {
      authenticationTypeMasks.add ("(" + authenticationType+ ")");
    }
    final String authenticationTypeMask = StringUtils.join (authenticationTypeMasks, "|");
    fillProperty (frontProperties, "authentication.type", "Тип аутентификации(" + StringUtils.join (authenticationTypes, ", ") + ")", authenticationTypeMask, "Доступные типы аутентификации: " + StringUtils.join (authenticationTypes, ", "), false, null);
    fillProperty (frontProperties, "authorization.type", "Тип авторизации(" + StringUtils.join (authenticationTypes, ", ") + ")", authenticationTypeMask, "Доступные типы авторизации: " + StringUtils.join (authenticationTypes, ", "), false, null);
  }

  /**************************************************************************/
  /** Заполнить настройки приложения "Коннектор" */
  private static void fillConnectorPropertiesManually () {
    // The connector pool is always named smev, with no uniqueness check, and pbJSmev is bound to
    // it without a question when it is the only pool named so far. The folder question repeats
    // until the folder holds exactly one .config file; ConfigConnectorException marks folder
    // problems, and any other exception ends the setup.
    System.out.println ("<<Настройки подключения к базам коннектора>>");
    fillOneConnectionPool (connectorProperties, "smev");
    final List<String> resourceNames = Arrays.asList ("pbJSmev");
    fillJdbcResourcesManually (connectorProperties, resourceNames);
    do {
      fillProperty (connectorProperties, "general.path.config", "Путь до папки с конфигурационным файлом .config для копирования", null, "Введите действительный путь до папки конфигурации", false, "");
      final String configPath = connectorProperties.getProperty("general.path.config", null);
      // The stored path has no quotes or outer spaces; main and addJvmOptions later use it in this
      // form.
      final String normalizedConfigPath = normalizePath(configPath);
      connectorProperties.setProperty ("general.path.config", normalizedConfigPath);
      try {
        // Вызов обнаружения имени конфиг файла
        obtainNameOfConnectorConfigFile (connectorProperties.getProperty ("general.path.config", null));
        break;
      } catch (Exception ex) {
        // Проблемы с полученным путем пусть вводит заново
        if (ex instanceof ConfigConnectorException) {
          System.out.println (ex.getMessage ());
        // Прочие исключения прерывают настройку
        } else {
          System.out.println (ex.getMessage ());
          throw new RuntimeException(ex);
        }
      }
    } while (true);
  }

  /**************************************************************************/
  /** Заполнить настройки приложения "Фиас" */
  private static void fillFiasPropertiesManually () {
    // The fias pool is always named fias, and its one resource pbMainBaseFias is bound the same
    // way as for the connector.
    System.out.println ("<<Настройки подключения к базам ФИАС>>");
    fillOneConnectionPool (fiasProperties, "fias");
    final List<String> resourceNames = Arrays.asList ("pbMainBaseFias");
    fillJdbcResourcesManually (fiasProperties, resourceNames);
  }

  /**************************************************************************/
  /** Заполнить настройки пулов вручную */
  private static void fillConnectionPoolsManually (Properties properties, final Boolean requestContinue) {
    // With requestContinue false one pool is asked for; otherwise the loop repeats until the
    // answer is n.
    do {
      fillOneConnectionPool (properties, null);
      // Если продолжение не запрашивается, заполняем один пул и уходим
      if (!requestContinue) {
        break;
      }
      // Спрашиваем, добавить ли еще один пул
      final String answer = interrogate ("Добавить еще один connection-pool?(y/n): ", "(y)|(n)", "Ответ должен быть y или n", false);
      if ("n".equals (answer)) {
        break;
      }
    } while (true);
  }

  /**************************************************************************/
  /** Заполнить настройки jdbc-ресурсов вручную */
  private static void fillJdbcResourcesManually (Properties properties, final List<String> resourceNames) {
    // Needs at least one pool name. With exactly one, every resource is bound to it silently. With
    // several, each resource is asked for and the answer must equal one of the names: pools A and
    // B give the mask (A)|(B). Prompted pool names hold only letters, digits and underscores.
    if (connectionPoolsNames == null || connectionPoolsNames.size () == 0) {
      throw new RuntimeException ("Не заданы имена connection pools");
    } else {
      final Boolean isOnlyOneConnectionPool = connectionPoolsNames.size () == 1;
      String connectionPoolMask = "";
      if (!isOnlyOneConnectionPool) {
        final List<String> connectionPoolMasks = new ArrayList<> ();
        for (final String connectionPoolName : connectionPoolsNames) {
          connectionPoolMasks.add ("(" + connectionPoolName + ")");
        }
        connectionPoolMask = StringUtils.join (connectionPoolMasks, "|");
      }
      for (final String resourceName : resourceNames) {
        if (isOnlyOneConnectionPool) {
          properties.setProperty ("jdbc.resource." + resourceName, connectionPoolsNames.iterator ().next ());
        } else {
          fillProperty (properties, "jdbc.resource." + resourceName, "Задайте connection-pool для ресурса '" + resourceName + "'", connectionPoolMask, "Доступные connection-pool: " + StringUtils.join (connectionPoolsNames, ", "), false, null);
        }
      }
    }
  }

  /**************************************************************************/
  /** Взять имя кодировки */
  private static String obtainCharsetName() {
    // Used both to decode asadmin output and to read console answers, so both follow the same
    // rule.
    String ret = StandardCharsets.UTF_8.name();
    if (!StandardCharsets.UTF_8.equals (Charset.defaultCharset())) {
      ret = "cp866";
    }
    return ret;
  }

  /**************************************************************************/
  /** Опрос пользователя
  *
  * @param question Вопрос
  * @param regExp регулярное выражение правильного ответа
  * @param errDesc Описание ошибки
  * @param isNullable может быть пустой
  */
  private static String interrogate(String question, String regExp, String errDesc, final Boolean isNullable) {
    // A non-blank answer must match regExp as a whole, and a null or blank regExp accepts any
    // non-blank answer. The Scanner is created at the first question and reused afterwards.
    String ret = null;
    // The loop exits only with a non-blank answer matching regExp. When isNullable is true, it can
    // also exit with a blank line, which is returned as it is ("" or spaces), not as null. The end
    // of the console input ends it with an exception. isNullable is unboxed, so it must not be null.
    while (StringUtils.isBlank (ret)) {
      System.out.print (question);
      if (scanner == null) {
        scanner = new Scanner(System.in, obtainCharsetName ());
      }
      if (!scanner.hasNextLine()) {
        // The console input has ended, so no answer can come any more.
        throw new RuntimeException("Ввод завершён без ответа на вопрос: " + question);
      } else {
        ret = scanner.nextLine();
        if (!StringUtils.isBlank (ret)) {
          if (StringUtils.isNotBlank (regExp)) {
            final Pattern pattern = Pattern.compile(regExp);
            final Matcher matcher = pattern.matcher(ret);
            if (!matcher.matches()) {
              System.out.println("\r\n" + errDesc + "\r\n");
              ret = null;
            }
          }
        } else {
          if (isNullable) {
            break;
          } else {
            System.out.println("\r\nЗначение не может быть пустым\r\n");
          }
        }
      }
    }
    return ret;
  }


    /**
     * Asks for one pool's connection data under the keys jdbc.pool.<name>.type, host, port,
     * database, user and password, and records the name in connectionPoolsNames. A prompted name
     * must be new, while a given name such as smev skips that check. Database, user and password
     * may be left blank, and their keys are then not set.
     */
    private static String fillOneConnectionPool(Properties properties, String poolName) {
        if (StringUtils.isBlank(poolName))
            while (true) {
                poolName = interrogate("Введите имя для connection-pool: ", "[a-zA-Z0-9_]+",
                        "Введите корректное имя connection-pool", false);
                if (!connectionPoolsNames.contains(poolName))
                    break;
                else
                    System.out.println("Имя уже используется");
            }
        fillProperty(properties, "jdbc.pool." + poolName + ".type", "Тип connection-pool(postgres, oracle, microsoft)",
                "(postgres)|(oracle)|(microsoft)",
                "Тип СУБД может быть - postgres, oracle, microsoft", false, null);
        fillProperty(properties, "jdbc.pool." + poolName + ".host", "Хост сервера базы данных", HOST_PATTERN,
                "Введите действительный хост", false, null);
        fillProperty(properties, "jdbc.pool." + poolName + ".port", "Порт сервера базы данных", "[0-9]+",
                "Должен быть задан номер порта", false, null);
        fillProperty(properties, "jdbc.pool." + poolName + ".database",
                "Имя базы данных для connection-pool", "[a-zA-Z0-9_]+", "Задайте корректное имя базы данных",
                true, null);
        fillProperty(properties, "jdbc.pool." + poolName + ".user", "Имя пользователя для базы данных",
                "[a-zA-Z0-9]+", "Логин должен состоять из латинских букв и цифр ",
                true, null);
        fillProperty(properties, "jdbc.pool." + poolName + ".password", "Пароль для базы данных",
                "[\\S]*", "Задайте пароль", true, null);
        connectionPoolsNames.add(poolName);
        return poolName;
    }

    /**
     * Always asks. A non-blank answer is stored, and a blank one, possible only when isNullable,
     * stores defaultValue; with a null default the key is left as it was.
     */
    private static void fillProperty(Properties properties, String property, String visibleValue, String regExpr,
            String errDesc, Boolean isNullable, String defaultValue) {
        String value = interrogate(visibleValue + ": ", regExpr, errDesc, isNullable);
        if (StringUtils.isNoneBlank(value))
            properties.setProperty(property, value);
        else if (defaultValue != null)
            properties.setProperty(property, defaultValue);
    }

    /**
     * Asks only when the key has no non-blank value yet; the answer is otherwise handled as in
     * fillProperty.
     */
    private static void fillPropertyIfBlank(Properties properties, String property, String visibleValue, String regExpr,
            String errDesc, Boolean isNullable, String defaultValue) {
        String value = properties.getProperty(property, null);
        if (StringUtils.isNoneBlank(value))
            return;
        value = interrogate(visibleValue + ": ", regExpr, errDesc, isNullable);
        if (StringUtils.isNoneBlank(value))
            properties.setProperty(property, value);
        else if (defaultValue != null)
            properties.setProperty(property, defaultValue);
    }

    /**
     * Копирует JDBC connection pools исходного домена в целевой домен.
     * Пулы H2Pool и __TimerPool, а также стандартный DerbyPool не копируются.
     */
    private static void copyJDBCConnectionPools() {
        // All source pool attributes and properties are read before anything is created, so a
        // malformed pool entry in the source fails before the target changes.
        Map<String, Map<String, String>> sourcePoolAttributesByPoolName = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> sourcePoolPropertiesByPoolName = new HashMap<String, Map<String, String>>();

        Set<String> sourceConnectionPools = listSourceJdbcConnectionPools();
        Set<String> sourceConnectionPoolsToCheck = new HashSet<String>(sourceConnectionPools);
        sourceConnectionPoolsToCheck.remove("H2Pool");
        sourceConnectionPoolsToCheck.remove("__TimerPool");
        // Counts the pools other than H2Pool and __TimerPool. When none are left there is nothing
        // to copy, which is an error unless -noConnectionPoolAllowed was given.
        if (!isNoConnectionPoolAllowed && sourceConnectionPoolsToCheck.size() == 0)
            throw new RuntimeException("Ошибка при копировании домена: Не найдены 'connection pools' у домена источника");

        for (String sourcePoolName : sourceConnectionPools) {
            sourcePoolPropertiesByPoolName.put(sourcePoolName,
                    obtainSourceJdbcConnectionPoolProperties(sourcePoolName));
            sourcePoolAttributesByPoolName.put(sourcePoolName,
                    obtainSourceJdbcConnectionPoolAttributes(sourcePoolName));
        }

        Set<String> existingConnectionPools = listJdbcConnectionPools();

        for (String sourcePoolName : sourceConnectionPools) {
            if ("H2Pool".equals(sourcePoolName) || "__TimerPool".equals(sourcePoolName))
                continue;
            Map<String, String> sourcePoolAttributes = sourcePoolAttributesByPoolName.get(sourcePoolName);
            Map<String, String> sourcePoolProperties = sourcePoolPropertiesByPoolName.get(sourcePoolName);

            // стандартный DerbyPool (без настроек или с демонстрационной базой) не копируется
            if ("DerbyPool".equals(sourcePoolName)
                    && (sourcePoolProperties.get("serverName") == null
                            || sourcePoolProperties.get("DatabaseName") == null
                            || ("localhost".equals(sourcePoolProperties.get("serverName"))
                                    && "sun-appserv-samples".equals(
                                            sourcePoolProperties.get("DatabaseName"))))) {
                // DerbyPool is skipped when its serverName or DatabaseName property is missing, or
                // when they are localhost and sun-appserv-samples. Removing it from the count can
                // leave the source with no pools, which is checked again here.
                sourceConnectionPoolsToCheck.remove("DerbyPool");
                isDoNotCopyDerbyJDBCResource = true;
                if (!isNoConnectionPoolAllowed && sourceConnectionPoolsToCheck.size() == 0)
                    throw new RuntimeException("Ошибка при копировании домена: Не найдены 'connection pools' у домена источника");
                continue;
            }

            // A pool missing from the target is created from the source class, resource type and
            // properties. Each value has its = escaped, and a URL containing a colon is put in
            // single quotes. With a blank class, type or property string no pool is created.
            if (!existingConnectionPools.contains(sourcePoolName)) {
                String poolClassName = sourcePoolAttributes.get("datasource-classname");
                String poolResourceType = sourcePoolAttributes.get("res-type");
                List<String> propertiesList = new ArrayList<String>();
                for (String propertyKey : sourcePoolProperties.keySet()) {
                    String value = sourcePoolProperties.get(propertyKey);
                    if (value.contains("="))
                        value = value.replaceAll("=", "\\\\=");
                    if ("URL".equals(propertyKey) && value.contains(":"))
                        value = "'" + value + "'";
                    propertiesList.add(propertyKey + "=" + value);
                }
                String propertiesString = StringUtils.join(propertiesList, ":");
                if (StringUtils.isNoneBlank(poolClassName) && StringUtils.isNoneBlank(poolResourceType)
                        && StringUtils.isNoneBlank(propertiesString))
                    createSimpleConnectionPool(sourcePoolName, poolClassName, poolResourceType, propertiesString);
            }
            // Then each source attribute is set on the target pool, whether new or existing.
            // is-connection-validation-required is held back until connection-validation-method
            // has been set, since map order is arbitrary, and is set after the loop if it was held
            // back. For the order required then method: required is skipped, method is set, and
            // required follows after the loop.
            Boolean isConnectionValidationSet = false;
            Boolean isConnectionValidationMethodSet = false;
            for (String attributeKey : sourcePoolAttributes.keySet()) {
                // The name attribute equal to the pool name is part of the dotted path and is not
                // set.
                if ("name".equals(attributeKey) && sourcePoolName.equals(sourcePoolAttributes.get(attributeKey)))
                    continue;
                // признак проверки соединения задается только после метода проверки
                if (CONNECTION_VALIDATION_ATTR.equals(attributeKey) && !isConnectionValidationMethodSet)
                    continue;
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName + "." + attributeKey + "="
                        + sourcePoolAttributes.get(attributeKey));
                if (CONNECTION_VALIDATION_METHOD_ATTR.equals(attributeKey)) {
                    isConnectionValidationMethodSet = true;
                }
                if (CONNECTION_VALIDATION_ATTR.equals(attributeKey)) {
                    isConnectionValidationSet = true;
                }
            }
            if (!isConnectionValidationSet && sourcePoolAttributes.containsKey(CONNECTION_VALIDATION_ATTR)) {
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName + "." + CONNECTION_VALIDATION_ATTR
                        + "=" + sourcePoolAttributes.get(CONNECTION_VALIDATION_ATTR));
            }
            // Properties are also set one by one, so an existing target pool takes the source
            // values; here they go to set without escaping.
            for (String propertyKey : sourcePoolProperties.keySet()) {
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName
                        + ".property." + propertyKey + "="
                        + sourcePoolProperties.get(propertyKey));
            }
        }
    }

    /**
     * Binds each source JDBC resource to its source pool name, creating it when missing and
     * otherwise resetting its pool-name. jdbc/__TimerPool and jdbc/__default keep the new domain's
     * setup. Resources on a skipped DerbyPool or with no pool name are skipped.
     */
    private static void copyJdbcResources() {
        Set<String> sourceJdbcResources = listSourceJdbcResources();
        Set<String> existingJdbcResources = listJdbcResources();
        for (String jdbcResource : sourceJdbcResources) {
            if ("jdbc/__TimerPool".equals(jdbcResource) || "jdbc/__default".equals(jdbcResource))
                continue;
            String poolName = obtainPoolNameInSourceJdbcResourceFromDomainXml(jdbcResource);
            if (("DerbyPool".equals(poolName) && isDoNotCopyDerbyJDBCResource) || !StringUtils.isNoneBlank(poolName))
                continue;
            if (!existingJdbcResources.contains(jdbcResource))
                createJdbcResource(jdbcResource, poolName);
            else {
                String poolNamePath = "domain.resources.jdbc-resource." + jdbcResource + ".pool-name";
                setAttribute(poolNamePath + "=" + poolName);
            }
        }
    }

    /**
     * Replaces the managed JVM options. Every target option starting with a JVM_OPTIONS prefix is
     * deleted, then every such source option is created, and other options on either side are left
     * alone. A source with -Xmx4096m and -XX:+UseG1GC copies only -Xmx4096m, after the target's
     * own -Xmx option is deleted.
     */
    private static void copyJvmOptions() {
        Set<String> existingOptions = new HashSet<String>(
                Arrays.asList(getAttributeValue("configs.config.server-config.java-config.jvm-options").split(",")));

        final Set<String> sourceOptions = obtainJvmOptionsFromDomainXml(sourceXpathReader);

        for (String existingOption : filterStandardJvmOptions(existingOptions)) {
            deleteJvmOption(existingOption);
        }

        for (String sourceOption : filterStandardJvmOptions(sourceOptions)) {
            // The connector path option gets its backslashes doubled and colons escaped, so a
            // Windows path such as C:\cfg\app.config stays one option in create-jvm-options.
            if (sourceOption.startsWith(JVM_OPTION_JSMEV)) {
                sourceOption = sourceOption.replaceAll("\\\\", "\\\\\\\\");
                sourceOption = sourceOption.replaceAll(":", "\\\\:");
            }
            createJvmOption(sourceOption);
        }
    }

    /**
     * Takes the text of every jvm-options element under server-config and skips blank ones.
     */
    private static Set<String> obtainJvmOptionsFromDomainXml(XpathReader xpathReader) {
        Set<String> ret = new HashSet<String>();
        final NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/java-config/jvm-options/text()");

        for (int i = 0; i < nodes.getLength(); i++) {
            String jvmOptionValue = nodes.item(i).getNodeValue();
            if (StringUtils.isNoneBlank(jvmOptionValue))
                ret.add(jvmOptionValue);
        }
        return ret;
    }

    /**
     * Recreates each server-config system property of the source through createSystemProperty,
     * which adds the quoting; this local map hides the static systemProperties.
     */
    private static void copySystemProperties() {
        Map<String, String> systemProperties = obtainSourceSystemPropertiesFromDomainXml();
        for (String systemProperty : systemProperties.keySet()) {
            createSystemProperty(systemProperty, systemProperties.get(systemProperty));
        }
    }

    /**
     * Writes the PDF converter properties collected at the prompts; the map is empty when no PDF
     * settings were chosen.
     */
    private static void createSystemProperties() {
        for (String systemProperty : systemProperties.keySet()) {
            createSystemProperty(systemProperty, systemProperties.get(systemProperty));
        }
    }

    // оставляет в наборе только опции, начинающиеся с одной из JVM_OPTIONS
    private static Set<String> filterStandardJvmOptions(Set<String> jvmOptions) {
        // Filters in place and returns the same set, so the caller's set loses the options that
        // match no prefix.
        for (Iterator<String> itr = jvmOptions.iterator(); itr.hasNext();) {
            String option = itr.next();
            boolean isToRemove = true;
            for (String standardOption : JVM_OPTIONS) {
                if (option.startsWith(standardOption)) {
                    isToRemove = false;
                    break;
                }
            }
            if (isToRemove)
                itr.remove();
        }
        return jvmOptions;
    }


    /**
     * Rebuilds the source rest-listener with its thread pool and protocol: missing pieces are
     * created, then sizes, the security flag and the bindings are set to the source values.
     * Nothing happens without a source rest-listener or without max-thread-pool-size on its pool.
     * A missing http element under the protocol throws, and max-connections defaults to 100 when
     * the source does not set it.
     */
    private static void copyRestListener() {
        String listenerName = "rest-listener";
        Set<String> sourceNetworkListeners = listSourceNetworkListeners();

        if (sourceNetworkListeners.contains(listenerName)) {
            Map<String, String> sourceListenerAttributes = obtainSourceNodeAttributesByPathFromDomainXml(
                    "/domain/configs/config[@name='server-config']/network-config/network-listeners/network-listener[@name='" + listenerName + "']");
            if (sourceListenerAttributes.size() > 0) {
                String threadPoolName = sourceListenerAttributes.get("thread-pool");
                String protocolName = sourceListenerAttributes.get("protocol");
                // A listener lacking either its thread pool or its protocol name stops the copy,
                // since the chain cannot be rebuilt.
                if (!StringUtils.isNoneBlank(threadPoolName) || !StringUtils.isNoneBlank(protocolName))
                    throw new RuntimeException("Ошибка при копировании параметров RestListener");
                Map<String, String> sourceThreadPoolAttributes = obtainSourceNodeAttributesByPathFromDomainXml(
                        "/domain/configs/config[@name='server-config']/thread-pools/thread-pool[@name='" + threadPoolName + "']");
                Map<String, String> sourceProtocolAttributes = obtainSourceNodeAttributesByPathFromDomainXml("/domain/configs/config[@name='server-config']/network-config/protocols/protocol[@name='" + protocolName + "']");
                if (sourceThreadPoolAttributes.containsKey("max-thread-pool-size") && sourceProtocolAttributes.size() > 0) {
                    Map<String, String> sourceHttpProtocolAttributes = obtainSourceNodeAttributesByPathFromDomainXml("/domain/configs/config[@name='server-config']/network-config/protocols/protocol[@name='" + protocolName + "']/http");
                    sourceHttpProtocolAttributes.putIfAbsent("max-connections", "100");

                    Set<String> threadPools = executeListCommand("list-threadpools");
                    if (!threadPools.contains(threadPoolName))
                        executeCommand("create-threadpool --maxthreadpoolsize " + sourceThreadPoolAttributes.get("max-thread-pool-size") + " " + threadPoolName);
                    setAttribute("configs.config.server-config.thread-pools.thread-pool." + threadPoolName + ".max-thread-pool-size=" + sourceThreadPoolAttributes.get("max-thread-pool-size"));
                    Set<String> protocols = executeListCommand("list-protocols");
                    // HTTP settings are created only with a new protocol; an existing protocol
                    // gets only its security flag and max-connections set.
                    if (!protocols.contains(protocolName)) {
                        executeCommand("create-protocol " + protocolName);
                        executeCommand("create-http --default-virtual-server=server --max-connection " + sourceHttpProtocolAttributes.get("max-connections") + " " + protocolName);
                    }
                    if (sourceProtocolAttributes.containsKey("security-enabled"))
                        setAttribute("configs.config.server-config.network-config.protocols.protocol." + protocolName + ".security-enabled=" + sourceProtocolAttributes.get("security-enabled"));
                    setAttribute("configs.config.server-config.network-config.protocols.protocol." + protocolName + ".http.max-connections=" + sourceHttpProtocolAttributes.get("max-connections"));

                    Set<String> networkListeners = executeListCommand("list-network-listeners");
                    if (!networkListeners.contains(listenerName)) {
                        // The listener port is copied as it is, not derived from the new admin
                        // port as in createRestListener.
                        String port = sourceListenerAttributes.get("port");
                        executeCommand("create-network-listener --enabled=true --threadpool " + threadPoolName + " --protocol " + protocolName + " --listenerport " + port + " " + listenerName);
                    }
                    setAttribute("configs.config.server-config.network-config.network-listeners.network-listener." + listenerName + ".thread-pool=" + threadPoolName);
                    setAttribute("configs.config.server-config.network-config.network-listeners.network-listener." + listenerName + ".protocol=" + protocolName);
                }
            }
        }
    }

    /**
     * Collects the source's connection factories, queues and topics and passes them to
     * createJms(Map), which creates those the target does not list yet.
     */
    private static void copyJms() {
        List<String> jmsTypes = Arrays.asList("javax.jms.ConnectionFactory", "javax.jms.Queue", "javax.jms.Topic");
        Map<String, List<String>> jmsByType = new HashMap<String, List<String>>();

        for (String jmsType : jmsTypes) {
            jmsByType.put(jmsType, new ArrayList<String>());
            Set<String> sourceJmsResources = obtainSourceJmsResourcesFromDomainXml(jmsType);
            jmsByType.get(jmsType).addAll(sourceJmsResources);
        }
        createJms(jmsByType);
    }

    private static Set<String> obtainSourceJmsResourcesFromDomainXml(String jmsType) {
        return obtainJmsResourcesFromDomainXml(sourceXpathReader, jmsType);
    }
    
    /**
     * Connection factories are found in two steps: first the pools whose
     * connection-definition-name is the type, then the connector-resource elements on those pools.
     * Queues and topics are admin-object-resource elements with that res-type.
     */
    private static Set<String> obtainJmsResourcesFromDomainXml(XpathReader xpathReader, String jmsType) {
        Set<String> ret = new HashSet<String>();
        switch (jmsType) {
            case "javax.jms.ConnectionFactory":
                Set<String> pools = obtainResourcesByPathFromDomainXml(xpathReader, "/domain/resources/connector-connection-pool[@connection-definition-name='"
                        + jmsType + "']", "name");
                for (String pool : pools)
                    ret.addAll(obtainResourcesByPathFromDomainXml(xpathReader, "/domain/resources/connector-resource[@pool-name='" + pool + "']",
                            "jndi-name"));
                break;
            case "javax.jms.Queue":
            case "javax.jms.Topic":
                ret.addAll(obtainResourcesByPathFromDomainXml(xpathReader, "/domain/resources/admin-object-resource[@res-type='"
                        + jmsType + "']", "jndi-name"));
                break;
            default:
                throw new RuntimeException("Неизвестный тип jms resource '" + jmsType + "'");
        }
        return ret;
    }

    /**
     * Sets max-pool-size and six thread properties from the source ejb-container, falling back to
     * values derived from general.processors. It is called only when the source has an
     * ejb-container, since the attribute lookup throws otherwise.
     */
    private static void copyEjbContainer() {
        String ejbContainerPattern = "configs.config.server-config.ejb-container";
        String ejbContainerPropertyPattern = "configs.config.server-config.ejb-container.property";

        Integer processors = null;
        if (mainProperties != null
                && StringUtils.isNoneBlank(mainProperties.getProperty("general.processors", null))) {
            processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        }

        String maxPoolSizeAttrName = "max-pool-size";
        // A missing source attribute gives null and a blank one an empty value; both count as
        // blank, so 4 processors then give 60.
        String maxPoolSize = obtainSourceEjbContainerAttributeValueFromDomainXml(maxPoolSizeAttrName);
        if (StringUtils.isBlank(maxPoolSize) && processors != null)
            maxPoolSize = String.format("%d", processors * 15);
        executeCommand("set " + ejbContainerPattern + "." + maxPoolSizeAttrName + "=" + maxPoolSize);

        List<String> ejbContainerPropertyList = Arrays
                .asList("thread-core-pool-size",
                        "thread-max-pool-size",
                        "thread-queue-capacity",
                        "thread-keep-alive-seconds",
                        "allow-core-thread-timeout",
                        "prestart-all-core-threads");

        // The thread properties are written for every copy. Each keeps its
        // source value if present. Otherwise the defaults apply: core 2 per processor and max 15
        // per processor (4 processors give 8 and 60), queue 1000, keep-alive 600 seconds, and both
        // flags false. The processor count is asked for whenever the source lacks a sizing value.
        for (String ejbContainerProperty : ejbContainerPropertyList) {
            String propertyValue = obtainSourceEjbContainerPropertyValueFromDomainXml(ejbContainerProperty);
            if (StringUtils.isBlank(propertyValue)) {
                switch (ejbContainerProperty) {
                    case "thread-core-pool-size":
                        propertyValue = String.format("%d", processors * 2);
                        break;
                    case "thread-max-pool-size":
                        propertyValue = String.format("%d", processors * 15);
                        break;
                    case "thread-queue-capacity":
                        propertyValue = "1000";
                        break;
                    case "thread-keep-alive-seconds":
                        propertyValue = "600";
                        break;
                    case "allow-core-thread-timeout":
                    case "prestart-all-core-threads":
                        propertyValue = "false";
                        break;
                }
            }
            executeCommand("set " + ejbContainerPropertyPattern + "." + ejbContainerProperty + "=" + propertyValue);
        }
    }

    /**
     * True when the source lacks any value that the copy steps would otherwise compute from
     * processors: no ejb-container, a blank max-pool-size, a missing or blank
     * thread-core-pool-size or thread-max-pool-size, or a blank max-thread-pool-size on
     * thread-pool-1. A source without thread-pool-1 throws.
     */
    private static boolean isNeedSetCountProcessors() {
        if (!isEjbContainerSourceExists())
            return true;

        ///Часть max-pool-size
        String maxPoolSizeAttrName = "max-pool-size";
        String maxPoolSize = obtainSourceEjbContainerAttributeValueFromDomainXml(maxPoolSizeAttrName);
        if (StringUtils.isBlank(maxPoolSize))
            return true;

        //Часть property
        List<String> ejbContainerPropertyList = Arrays.asList("thread-core-pool-size", "thread-max-pool-size");
        Set<String> existingSourceProperties = obtainSourceEjbContainerPropertyListFromDomainXml();

        for (String ejbContainerProperty : ejbContainerPropertyList) {
            if (existingSourceProperties.contains(ejbContainerProperty)) {
                String propertyValue = obtainSourceEjbContainerPropertyValueFromDomainXml(ejbContainerProperty);
                if (StringUtils.isBlank(propertyValue)) {
                    return true;
                }
            } else {
                return true;
            }
        }

        //Часть max-thread-pool-size
        String maxThreadPoolSizeXPath = "/domain/configs/config[@name='server-config']/thread-pools/thread-pool[@name='thread-pool-1']";
        String maxThreadPoolSize = obtainSourceAttributeValueByPathFromDomainXml(maxThreadPoolSizeXPath, "max-thread-pool-size");
        if (StringUtils.isBlank(maxThreadPoolSize))
            return true;

        return false;
    }

    private static String obtainSourceEjbContainerAttributeValueFromDomainXml(String attributeName) {
        return obtainEjbContainerAttributeValueFromDomainXml(sourceXpathReader, attributeName);
    }

    /**
     * Returns null when the container lacks the attribute, an empty value when it is blank, and
     * the value otherwise. Zero or several ejb-container elements under server-config throw.
     */
    private static String obtainEjbContainerAttributeValueFromDomainXml(XpathReader xpathReader, String attributeName) {
        String ret = null;
        NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/ejb-container");

        if (nodes.getLength() == 0) {
            throw new RuntimeException("Ejb container не найден");
        } else if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько ejb container в 'server-config'");
        } else {
            if (nodes.item(0).getAttributes().getNamedItem(attributeName) != null) {
                String value = nodes.item(0).getAttributes().getNamedItem(attributeName).getNodeValue();
                if (StringUtils.isNoneBlank(value)) {
                    ret = value;
                } else {
                    ret = "";
                }
            }
        }
        return ret;
    }

    private static boolean isEjbContainerSourceExists() {
        return isEjbContainerExists(sourceXpathReader);
    }

    /**
     * True for exactly one container and false for none; several throw.
     */
    private static boolean isEjbContainerExists(XpathReader xpathReader) {
        NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/ejb-container");
        Boolean ret = false;
        if (nodes.getLength() == 1) {
            ret = true;
        } else if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько ejb container в 'server-config'");
        }
        return ret;
    }

    private static String obtainSourceEjbContainerPropertyValueFromDomainXml(String propertyName) {
        return obtainEjbContainerPropertyValueFromDomainXml(sourceXpathReader, propertyName);
    }

    /**
     * Value of the named property, or null when it is absent or blank; duplicate properties throw.
     */
    private static String obtainEjbContainerPropertyValueFromDomainXml(XpathReader xpathReader, String propertyName) {
        String ret = null;
        NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/ejb-container/property[@name='" + propertyName + "']");
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдно несколько свойств с именем '" + propertyName + "'");
        } else if (nodes.getLength() == 1) {
            //Если узел свойства найден - берём его значение, если оно не пустое
            String value = nodes.item(0).getAttributes().getNamedItem("value").getNodeValue();
            if (StringUtils.isNoneBlank(value)) {
                ret = value;
            }
        }
        return ret;
    }

    private static Set<String> obtainSourceEjbContainerPropertyListFromDomainXml() {
        return obtainEjbContainerPropertyListFromDomainXml(sourceXpathReader);
    }

    /**
     * Names of all property children of the server-config ejb-container, blank names skipped.
     */
    private static Set<String> obtainEjbContainerPropertyListFromDomainXml(XpathReader xpathReader) {
        NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/ejb-container/property");
        Set<String> ret = new HashSet<>();

        for (int i = 0; i < nodes.getLength(); i++) {
            String propertyName = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();

            if (StringUtils.isNoneBlank(propertyName)) {
                ret.add(propertyName);
            }
        }
        return ret;
    }

    private static String obtainSourceAttributeValueByPathFromDomainXml(String path, String attributeName) {
        return obtainAttributeValueByPathFromDomainXml(sourceXpathReader, path, attributeName);
    }

    /**
     * Value of one attribute on the single node at path, empty when the attribute is missing or
     * blank. Zero or several nodes throw.
     */
    private static String obtainAttributeValueByPathFromDomainXml(XpathReader xpathReader, String path, String attributeName) {
        String ret = "";
        NodeList nodes = xpathReader.obtainNodeList(path);
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден узел по заданному пути '" + path + "'");
        } else if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько узлов по заданному пути '" + path + "'");
        } else {
            Node attribute = nodes.item(0).getAttributes().getNamedItem(attributeName);
            if (attribute != null) {
                String value = attribute.getNodeValue();
                if (StringUtils.isNoneBlank(value)) {
                    ret = value;
                }
            }
        }
        return ret;
    }

    /**
     * Listener names from the source's server-config, used to see whether a rest-listener exists.
     */
    private static Set<String> listSourceNetworkListeners() {
        String listenersPath = "/domain/configs/config[@name='server-config']/network-config/network-listeners/network-listener";
        return listSourceResourcesByPathFromDomainXml(listenersPath, "name");
    }

    private static Set<String> listSourceResourcesByPathFromDomainXml(String path, String selectiveAttribute) {
        return obtainResourcesByPathFromDomainXml(sourceXpathReader, path, selectiveAttribute);
    }

    /**
     * Collects one attribute from every node at path and skips blank values; every node must carry
     * the attribute.
     */
    private static Set<String> obtainResourcesByPathFromDomainXml(XpathReader xpathReader, String path, String selectiveAttribute) {
        Set<String> ret = new HashSet<>();
        NodeList nodes = xpathReader.obtainNodeList(path);

        for (int i = 0; i < nodes.getLength(); i++) {
            String resourceName = nodes.item(i).getAttributes().getNamedItem(selectiveAttribute).getNodeValue();

            if (StringUtils.isNoneBlank(resourceName)) {
                ret.add(resourceName);
            }
        }
        return ret;
    }

    private static void createDomain(Path asadminPath, String domainName, int domainPort) {
        // Runs create-domain with the login and password file, which become the new domain's admin
        // credentials. Any failure is rethrown with its message after a fixed prefix.
        System.out.println("Создание домена...");
        try {
            String createDomainCommand;
            if (domainPort != 4848) {
                // The asadmin --portbase value puts the admin port at base + 48. For example, 5848
                // gives base 5800, and the admin port stays 5848. The default 4848 is left to
                // create-domain without a base.
                int basePort = domainPort - 48;
                createDomainCommand = asadminPath + " --user " + login + " --passwordfile " + passwordFile.toString() + " create-domain --portbase " + basePort + " " + domainName;
            } else {
                // For 4848, create-domain is left to its default ports.
                createDomainCommand = asadminPath + " --user " + login + " --passwordfile " + passwordFile.toString() + " create-domain " + domainName;
            }
            executeCommandInRunTime(createDomainCommand);
        } catch (Exception ex) {
            throw new RuntimeException(" Ошибка при создании домена: " + ex.getMessage(), ex);
        }
    }

    /**
     * When path itself ends in glassfish/domains/<name>, only its last name is compared with
     * domainName. Otherwise path is taken as a Payara folder, and glassfish/domains is searched
     * for a subfolder with exactly that name.
     */
    private static Boolean isDomainExist(String path, String domainName) {
        if(isDomainFolder(path)) {
            return Paths.get(path).toFile().getName().equals(domainName);
        }

        //Вручную просматривает все папки в domains (через File), если найдет - то да - существует
        Path payaraPath = Paths.get(path);
        Path domainsPath = payaraPath.resolve("glassfish").resolve("domains"); //Путь к папке domains

        File domainsDir = domainsPath.toFile();
        File[] domainsDirList = domainsDir.listFiles();
        // Without a domains folder there is no domain yet.
        if (domainsDirList == null)
            return false;

        Boolean ret = false;

        for (File dir : domainsDirList) {
            if (dir.isDirectory()) {
                if (dir.getName().equals(domainName)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the name of the only .config file in pathFolder. A blank input, a path that is not a
     * folder, no matching file or several matching files throw ConfigConnectorException, whose
     * message the connector prompt prints before asking again.
     */
    private static String obtainNameOfConnectorConfigFile(String pathFolder) {
        List<File> connectorConfigFiles = null;
        File connectorConfigFile = null;

        if (StringUtils.isBlank(pathFolder)) {
            throw new ConfigConnectorException("Введено пустое значение");
        }

        connectorConfigFiles = obtainConnectorConfigFiles(pathFolder);
        if (connectorConfigFiles.size() == 0) {
            throw new ConfigConnectorException("По указанному пути '" + pathFolder + "' не найдено файла конфигурации для коннектора");
        }

        if (connectorConfigFiles.size() > 1) {
            throw new ConfigConnectorException("По указанному пути '" + pathFolder + "' найдено несколько файлов конфигурации для коннектора");
        }

        connectorConfigFile = connectorConfigFiles.get(0);

        if (!isFileExist(connectorConfigFile.getPath())) {
            throw new ConfigConnectorException("Не удалось прочесть файлов конфигурации для коннектора по указанному пути '" + pathFolder + "'");
        }

        return connectorConfigFile.getName();
    }

    /**
     * Lists plain files directly in pathFolder that end in .config, without searching subfolders.
     * A path that cannot be listed throws ConfigConnectorException.
     */
    private static List<File> obtainConnectorConfigFiles(String pathFolder) {
        Path dir = Paths.get(pathFolder);
        File configDir = dir.toFile();
        File[] files = configDir.listFiles();
        List<File> ret = new ArrayList<>();

        if (files == null) { //Если путь не является каталогом, а не просто файлы отсутствуют
            throw new ConfigConnectorException("Задан некорректный путь: '" + pathFolder + "'");
        }

        for (File file : files) {
            if (file.isFile()) {
                if (file.getName().endsWith(".config")) {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

    /**
     * Reads the admin port of each domain folder of the Payara and returns true at the first one
     * that uses domainPort and is running. The domains folder must exist, and each domain folder
     * must hold config/domain.xml.
     */
    private static Boolean isDomainPortExistAndDomainRunning(Path asadminPath, String strPayaraPath, int domainPort) throws Exception {
        System.out.println("\r\nПроверка занятости указанного порта...\r\n");

        Boolean ret = false;

        Path payaraPath = Paths.get(strPayaraPath);
        Path domainsPath = payaraPath.resolve("glassfish").resolve("domains"); //Путь к папке domains

        File domainsDir = domainsPath.toFile();
        File[] domainsDirList = domainsDir.listFiles(); //Массив со всеми вложенными папками domains

        for (File domainDir : domainsDirList) {
            if (domainDir.isDirectory()) {
                Path domainPath = domainDir.toPath(); //Путь к домену
                Path configPath = domainPath.resolve("config"); //Путь к папке config в домене

                int existingDomainPort = obtainDomainPort(configPath); //Через путь config получаем порт
                //Если порт в одном из доменов == указанному и домен запущен
                if (existingDomainPort == domainPort && isDomainRunning(asadminPath, domainDir.getName())) {
                    ret = true;
                    break;
                }
            }
        }

        if (!Boolean.TRUE.equals(ret)) {
            System.out.println("\r\nПорт " + domainPort + " свободен\r\n");
        }

        return ret;
    }

    /**
     * Tells a domain folder from a Payara folder by the two parent names, for isDomainExist.
     */
    private static Boolean isDomainFolder(String path) {
        Path domainOrPayaraPath = Paths.get(path);
        // A path of fewer than three names can't end in glassfish/domains/<name>.
        return domainOrPayaraPath.getNameCount() > 2
                && "domains".equals(domainOrPayaraPath.getParent().toFile().getName())
                && "glassfish".equals(domainOrPayaraPath.getParent().getParent().toFile().getName());
    }

    /**
     * True when path directly contains a folder named glassfish; path must be a folder that can be
     * listed.
     */
    private static Boolean isPayaraFolder(String path) {
        Path payaraPath = Paths.get(path);
        File payaraDir = payaraPath.toFile();
        File[] payaraDirList = payaraDir.listFiles();
        Boolean ret = false;
        for (File dir : payaraDirList) {
            if(dir.isDirectory()) {
                if(dir.getName().equals("glassfish")) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Option names keep their form, while other non-blank arguments are trimmed and lose every
     * double quote, so ` "D:\payara" ` becomes D:\payara. Blank arguments are dropped in a second
     * pass.
     */
    private static String[] normalizeArgs(String[] args) {
        List<String> lstArgsModified = new ArrayList<>();
        for (String arg : args) {
            if (StringUtils.isNoneBlank(arg)) {
                if (!arg.startsWith("-")) //Если не начинается с '-'
                {
                    arg = arg.trim();
                    arg = arg.replaceAll("\"", "");
                }
            }
            lstArgsModified.add(arg);
        }

        for (Iterator<String> itr = lstArgsModified.listIterator(); itr.hasNext(); ) {
            String arg = itr.next();
            if (StringUtils.isBlank(arg)) {
                itr.remove();
            }
        }

        String[] ret = lstArgsModified.toArray(new String[lstArgsModified.size()]);

        return ret;
    }

    /**
     * Removes all double quotes and outer spaces, so a path pasted with quotes still works; path
     * must not be null.
     */
    private static String normalizePath(String path) {
        path = path.replaceAll("\"", "");
        path = path.trim();
        return path;
    }

    //keytool -export -keystore keystore.jks -storepass changeit -alias s1as -file s1as-service.cer
    private static void exportDomainCert() {
        // Exports the s1as certificate with keytool from keystore.jks, or keystore.p12 when that
        // file is absent, into s1as-service.cer in domainCertFolderPath, using a fixed store
        // password.
        Path keyStorePath = domainPath.resolve("config").resolve("keystore.jks");
        if (!keyStorePath.toFile().exists()) {
            keyStorePath = domainPath.resolve("config").resolve("keystore.p12");
        }

        if(StringUtils.isBlank(domainCertFolderPath)) {
            throw new RuntimeException("Не указана папка для экспорта сертификата домена!");
        }

        String exportCertPath = domainCertFolderPath + File.separator + "s1as-service.cer";
        // A doubled backslash is reduced to one: a folder D:\certs\ joined with \ gives
        // D:\certs\\s1as-service.cer, which becomes D:\certs\s1as-service.cer.
        exportCertPath = exportCertPath.replaceAll("\\\\\\\\", "\\\\");

        String keytoolCommand = obtainKeyToolPath();
        System.out.println("Путь до keytool: '" + keytoolCommand + "'");

        // On Windows both paths are quoted so that executeCommandInRunTime keeps a path with
        // spaces as one argument; elsewhere they are passed without quotes.
        boolean needQuote = SystemUtils.IS_OS_WINDOWS;
        String fullCommand = keytoolCommand + " -export -keystore "
                + (needQuote ? "\"" : "") + keyStorePath + (needQuote ? "\"" : "")
                + " -storepass changeit -alias s1as -file "
                + (needQuote ? "\"" : "") + exportCertPath + (needQuote ? "\"" : "");

        executeCommandInRunTime(fullCommand);

        System.out.print("Сертификат домена экспортирован\n");
    }

    /**
     * On Windows keytool.exe is taken from the Java folder that AS_JAVA names in
     * glassfish/config/asenv.bat, two levels above asadmin. When that gives nothing, or on other
     * systems, keytool must be found on the PATH.
     */
    private  static String obtainKeyToolPath() {
        String ret = "keytool";
        if (SystemUtils.IS_OS_WINDOWS) {
            Path payaraPath = asadminPath.getParent().getParent();
            Path asenvBatPath = payaraPath.resolve("glassfish").resolve("config").resolve("asenv.bat");
            String strJavaPath = obtainJavaSetFromAsenvBat(asenvBatPath);
            if(StringUtils.isNoneBlank(strJavaPath)) {
                Path javaPath = Paths.get(strJavaPath);
                Path keyToolPath = javaPath.resolve("bin").resolve("keytool.exe");
                ret = keyToolPath.toString();
            }
        }
        return ret;
    }

    private static String obtainJavaSetFromAsenvBat(Path asenvBatPath) {
        // A missing or unreadable asenv.bat throws, and a file without a matching line gives an
        // empty value.
        String ret = "";
        try {
            for (String line : Files.readAllLines(asenvBatPath)) {
                if (StringUtils.isNoneBlank(line)) {
                    if (line.startsWith("set AS_JAVA")) {
                        // The substring starts at the '=' itself, and the '=' is then dropped. For
                        // example, "set AS_JAVA=C:\jdk" yields "C:\jdk" and "set AS_JAVA=" yields "".
                        // Only the first matching line is used.
                        ret = line.substring(line.indexOf("="));
                        if (ret.startsWith("=")) {
                            ret = ret.substring(1);
                        }
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException("Ошибка при чтении файла '" + asenvBatPath + "'", ex);
        }
        return ret;
    }

    /**
     * The alias name is fixed in passwordAlias. With the password file that setPasswordFile
     * writes, its value is the admin password.
     */
    private static void createPasswordAlias() {
        if (StringUtils.isBlank(passwordAlias)) {
            throw new RuntimeException("Не указан алиас для пароля");
        } else {
            executeCommand("create-password-alias " + passwordAlias);
            System.out.print("Алиас пароля создан\n");
        }
    }

    /**
     * Disables http-listener-1 only when the domain lists it; its other settings are kept and only
     * enabled is set to false.
     */
    private static void switchHttpOff() {
        Set<String> existingHttpListeners = listHttpListeners();
        if (existingHttpListeners.contains("http-listener-1")) {
            executeCommand("set configs.config.server-config.network-config.network-listeners.network-listener.http-listener-1.enabled=false");
        }
    }
}
