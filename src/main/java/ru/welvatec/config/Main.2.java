package ru.welvatec.config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Главный класс
 */
public class Main {

    // Общие переменные
    private static Path asadminPath;                        // Путь до asadmin
    private static String domainName = null;                // Наименование домена
    private static int domainPort;                          // Порт домена
    private static Properties mainProperties;               // Основной файл параметров
    private static Properties frontProperties;              // Файл параметров для фронта
    private static Properties connectorProperties;          // Файл параметров для Коннектора
    private static Properties fiasProperties = null;        // Файл параметров для Fias
    private static String login = "admin";                  // Логин
    private static Path passwordFile;                       // Файл с паролем
    private static XpathReader sourceXpathReader = null;        // Объект для для работы по xpath c domain.xml для исходного контура

    private static String DEFAULT_CONNECTOR_CONFIG_PATH = "${com.sun.aas.instanceRoot}/config/.config";    // Путь для конфигурационнного файла по умолчанию для Коннектора
    private static String DEFAULT_CONNECTOR_CONFIG_PATH_FOLDER = "${com.sun.aas.instanceRoot}/config/";    // Путь для папки с конфигурационнным файлом по умолчанию для Коннектора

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
        for (String resourceName : resourceNames) {
            // A resource with no jdbc.resource.<name> key yields null here. The set also merges
            // resources that share one pool, so each pool is created once.
            connectionPools.add(propertiesSetup.getProperty("jdbc.resource." + resourceName, null));
        }
        // Drops the null added for unmapped resources so no pool named "null" is looked up.
        connectionPools.remove(null);

        // Pools are listed once, before the loop. The set already holds distinct names, so no pool
        // is visited twice.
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
                // Oracle gets a single URL instead of ServerName/PortNumber/DatabaseName, e.g.
                // "jdbc:oracle:thin:@db:1521:ORCL".
                String propertyValueUrl = "jdbc:oracle:thin:@" + host + ":" + port + ":" + database;
                // asadmin --property uses ':' as the pair separator. Backslashes are doubled
                // first, then colons get a backslash, so the backslashes added for colons are not
                // doubled again. Example: "jdbc:oracle:thin:@db:1521:ORCL" becomes
                // "jdbc\:oracle\:thin\:@db\:1521\:ORCL".
                propertyValueUrl = propertyValueUrl.replaceAll("\\\\", "\\\\\\\\");
                propertyValueUrl = propertyValueUrl.replaceAll(":", "\\\\:");
                properties.put("URL", propertyValueUrl);
            } else {
                throw new RuntimeException("Неизвестный тип базы - " + type);
            }
            // Only pbJSmev gets a 3000 idle timeout with connection validation. Both branches pass
            // useJTA false, so no NonJTA companion pool is made here.
            if (Arrays.asList("pbJSmev").contains(poolName)) {
                createJdbcConnectionPool(poolName, className, classNameXA, false, properties, existingPools, 3000, false);
            } else {
                createJdbcConnectionPool(poolName, className, classNameXA, false, properties, existingPools, null, false);
            }
        }
        // Resources are created after the pools because each resource points at a pool. Listing
        // again picks up anything created meanwhile.
        Set<String> existingResources = listJdbcResources();
        for (String resourceName : resourceNames) {
            String poolName = propertiesSetup.getProperty("jdbc.resource." + resourceName, null);
            if (StringUtils.isNoneBlank(poolName)) {
                // JNDI name is "jdbc/" plus the resource name, e.g. "jdbc/pbJSmev". A resource
                // that already exists is left as it is, so a rerun only adds the missing ones.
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
        List<String> resourceNames = Arrays.asList("pbJSmev");
        createSimpleJdbcResources(resourceNames, connectorProperties);
    }
    
    /**
     * Создание jdbc ресурсов для фиас
     */
    private static void createJdbcResourcesFias() {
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
        executeCommand("create-jdbc-resource " +
                "--connectionpoolid " + poolName +
                " " + jndiName);
    }

    /**
     * Список объектов jdbc resource
     * @return          - Множество имен
     */
    private static Set<String> listJdbcResources() {
        return executeListCommand("list-jdbc-resources");
    }


    /**
     * Список http листенеров
     * @return          - Множество имен
     */
    private static Set<String> listHttpListeners() {
        Set<String> existingHttpListeners = executeListCommand("list-http-listeners");
        Set<String> ret = new HashSet<>();
        // Listener lines are trimmed so they can be compared with plain names.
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
            // Every jdbc-resource element is expected to carry a jndi-name attribute. Blank names
            // are skipped.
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
        return obtainPoolNameInJdbcResourceFromDomainXml(sourceXpathReader, resourceName);
    }

    /**
     * Получение имени пула в jdbc ресурсе
     * @param resourceName      - имя jdbc resource
     * @return                  - имя пула
     */
    private static String obtainPoolNameInJdbcResourceFromDomainXml(XpathReader xpathReader, String resourceName) {
        String ret = "";
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-resource[@jndi-name='" + resourceName + "']");
        // Exactly one jdbc-resource must match the name. Zero or several matches raise an
        // exception instead of picking one.
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден jdbc resource c именем '" + resourceName + "'");
        }
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько jdbc resource c именем '" + resourceName + "'");
        }
        // A blank pool-name yields "" rather than null.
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
        // Same as the full overload without an idle timeout.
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
        // Defaults useJTA to true, so a NonJTA companion pool is also created.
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
        String propertiesString = buildPropertiesString(properties);
        // xaPool picks both the resource type and the class: the XA class with XADataSource,
        // otherwise the plain class with ConnectionPoolDataSource.
        String poolResourceType = xaPool ? "javax.sql.XADataSource" : "javax.sql.ConnectionPoolDataSource";
        String poolClassName = xaPool ? classNameXA : className;
        // The main pool and its NonJTA companion are checked separately. A rerun after a partial
        // failure creates only the one that is missing.
        if (!existingPools.contains(name)) {
            executeCommand("create-jdbc-connection-pool --datasourceclassname " + poolClassName +
                    " --restype " + poolResourceType +
                    (idleTimeout != null ? " --idletimeout "+idleTimeout+" --validationmethod auto-commit --isconnectvalidatereq true":"") +
                    " --property " + propertiesString +
                    " " + name);
        }
        if (useJTA){
            // The companion is named "<name>NonJTA". It always uses the non-XA className and
            // ConnectionPoolDataSource, whatever xaPool is, and it takes the same property string.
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
        // Unlike createJdbcConnectionPool, this issues the command with no existence check. A
        // non-zero asadmin exit makes executeCommandInRunTime throw.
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
        return obtainSourceJdbcConnectionPoolsFromDomainXml(sourceXpathReader);
    }

    /**
     * Список объектов jdbc connection pool в базе для развертывания
     * @return          - Множество имен
     */
    private static Set<String> obtainSourceJdbcConnectionPoolsFromDomainXml(XpathReader xpathReader) {
        Set<String> ret = new HashSet<>();
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-connection-pool");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Holds the pool's name attribute; blank names are skipped.
            String jvmOptionValue = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
            if (StringUtils.isNoneBlank(jvmOptionValue)) {
                ret.add(jvmOptionValue);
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
        // Collects the pool's child property elements by name. For a duplicate name, the later
        // element wins.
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
        Map<String, String> ret = new HashMap<>();
        // Reads system properties of server-config only, the same target createSystemProperty
        // writes to.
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
        Map<String, String> ret = new HashMap<>();
        // Exactly one pool element must match. Zero or several matches raise an exception.
        NodeList nodes = xpathReader.obtainNodeList("/domain/resources/jdbc-connection-pool[@name='" + poolName + "']");
        if (nodes.getLength() == 0) {
            throw new RuntimeException("Не найден connection pool c именем '" + poolName + "'");
        }
        if (nodes.getLength() > 1) {
            throw new RuntimeException("Найдено несколько connection pool c именем '" + poolName + "'");
        }

        // Copies every attribute of the matched element, keyed by attribute name.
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
        // asadmin returns the JVM options as one comma-separated string; it is split into a set
        // for exact-match lookups.
        Set<String> existingOptions = new HashSet<>(Arrays.asList(getAttributeValue("configs.config.server-config.java-config.jvm-options").split(",")));

        // Xmx
        String memoryOption = "-Xmx" + mainProperties.getProperty("general.xmx", "2048") + "m";
        // If that exact value is missing, every existing -Xmx option is deleted before the new one
        // is added, so only one -Xmx remains.
        if (!existingOptions.contains(memoryOption)) {
            existingOptions.stream().filter(opt -> opt.startsWith("-Xmx")).forEach(Main::deleteJvmOption);
            createJvmOption(memoryOption);
        }

        // Прочие опции
        List<String> options = new ArrayList<>();
        // Each option group is added only when its properties file was loaded (non-null).
        if (frontProperties != null) {
            options.addAll(Arrays.asList("-Djava.net.preferIPv4Stack=true", "-Doracle.mds.cache=simple",
                    "-DUseSunHttpHandler=true"));
        }
        if (connectorProperties != null) {
            String configPath = "";
            // When general.path.config is set, only the file name taken from it is kept and placed
            // under the instance config folder, e.g. "${com.sun.aas.instanceRoot}/config/<name>".
            // Otherwise the default .config path is used.
            if (StringUtils.isNoneBlank(connectorProperties.getProperty("general.path.config", null))) {
                String configName = obtainNameOfConnectorConfigFile(connectorProperties.getProperty("general.path.config"));
                configPath = DEFAULT_CONNECTOR_CONFIG_PATH_FOLDER + configName;
            }
            // Same backslash-then-colon escaping as for the Oracle URL. On the empty string it
            // changes nothing, and the default path is then used unescaped.
            configPath = configPath.replaceAll("\\\\", "\\\\\\\\");
            configPath = configPath.replaceAll(":", "\\\\:");
            options.add("-Dru.welvatec.jsmev.config.location=" + (StringUtils.isNoneBlank(configPath) ? configPath : DEFAULT_CONNECTOR_CONFIG_PATH));
            options.add("-Dfish.payara.classloading.delegate=false");
        }
        if (fiasProperties != null) {
            options.add("-Dru.welvatec.fias-settings-file=${com.sun.aas.instanceRoot}/config/pb-fias.properties");
        }

        // Прокси прочие
        String httpHost = mainProperties.getProperty("general.proxy.http.host");
        // The proxy is configured only when the host is non-blank. In that case the port, user and
        // pass keys must also be present, since they are read without defaults.
        if (StringUtils.isNoneBlank(httpHost)) {
            // Spaces and tabs are stripped from every proxy value, e.g. " 3128 " becomes "3128".
            // Host and port must both remain non-empty.
            String httpPort = mainProperties.getProperty("general.proxy.http.port").replaceAll(" ", "").replaceAll("\t", "");
            httpHost = httpHost.replaceAll(" ", "").replaceAll("\t", "");
            if (!httpPort.equals("") && !httpHost.equals("")) {
                options.add("-Dhttp.proxyHost=" + httpHost);
                options.add("-Dhttp.proxyPort=" + httpPort);
                String httpUser = mainProperties.getProperty("general.proxy.http.user").replaceAll(" ", "").replaceAll("\t", "");
                String httpPass = mainProperties.getProperty("general.proxy.http.pass").replaceAll(" ", "").replaceAll("\t", "");
                // Credentials are added only as a pair; user without password, or the reverse,
                // adds neither.
                if (!httpUser.equals("") && !httpPass.equals("")) {
                    options.add("-Dhttp.proxyUser=" + httpUser);
                    options.add("-Dhttp.proxyPassword=" + httpPass);
                }
            }
        }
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
        executeCommand("create-jvm-options '" + option + "'");
    }

    /**
     * Удаление параметра JVM
     *
     * @param option        - опция
     */
    private static void deleteJvmOption(String option) {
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
            // Values with spaces get double quotes; backslashes are doubled before colons are
            // escaped, in the same order as above. Example: "C:\a b" becomes "\"C\:\\a b\"".
            value = value.replaceAll("\\\\", "\\\\\\\\");
            value = value.replaceAll(":", "\\\\:");
            value = value.replaceAll("/", "\\/");
            value = "\"" + value + "\"";
        } else if (property.contains("url") || property.contains("URL") || value.contains("\\") || value.contains("/")) {
            value = "'" + value + "'";
        }
        // System properties always go to server-config.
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
        String output = executeCommand("list-domains");
        // The domain counts as running unless the output contains "<domainName> not running". Any
        // other output, including an unrelated domain's status, counts as running.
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
        String fullCommand = asadminPath + " list-domains";
        String output = executeCommandInRunTime(fullCommand);
        return !output.contains(domainName + " not running");
    }

    /**
     * Запуск домена
     */
    private static void startDomain() {
        executeCommand("start-domain " + domainName);
    }

    /**
     * Запуск домена в режиме отладки
     */
    private static void startDomainWithDebug() {
        executeCommand("start-domain -d " + domainName);
    }

    /**
     * Остановка домена
     */
    private static void stopDomain() {
        // --kill makes the stop forceful.
        executeCommand("stop-domain --kill " + domainName);
    }

    /**
     * Выполнение команды в payara
     *
     * @param command           - команда
     * @return                  - результат
     */
    private static String executeCommand(String command) {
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
        // Credentials are passed only when the login is non-blank and a password file is set.
        // Otherwise asadmin runs with just the port.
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
        try {
            Process process = Runtime.getRuntime().exec(fullCommand);
            InputStream in = process.getInputStream();
            InputStream err = process.getErrorStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Standard output is read to the end before the error stream, then the process is
            // awaited.
            IOUtils.copy(in, outputStream);
            ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
            IOUtils.copy(err, errorStream);
            process.waitFor();
            process.destroy();
            // Output is decoded with the charset from obtainCharsetName.
            String ret = outputStream.toString(obtainCharsetName());
            System.out.println(maskedCommand);
            System.out.println(ret);
            // A positive exit code prints stderr and throws. The catch below wraps that too, so
            // callers always get the masked command in the message.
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
        String output = executeCommand(command);
        // Lines are split on LF or CRLF. The asadmin success line is removed only on an exact
        // match, e.g. "Command list-jdbc-resources executed successfully.". Other lines are kept
        // as they are, including surrounding whitespace.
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
        // Uses the stored asadmin path, port, login and password file.
        return getAttributeValue(asadminPath, domainPort, login, passwordFile, path);
    }
}
