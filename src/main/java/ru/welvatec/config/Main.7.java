package ru.welvatec.config;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.NodeList;

/**
 * Настройка целевого домена сервера приложений на основе настроек исходного домена.
 */

public class Main {

    private static boolean isNoConnectionPoolAllowed = false;

    private static boolean isDoNotCopyDerbyJDBSResource = false;

    private static Set<String> connectionPoolsNames = new HashSet<String>();

    private static XpathReader sourceXpathReader;

    private static String JVM_OPTION_JSMEV = "-Dru.welvatec.jsmev.config.location";
    private static String CONNECTION_VALIDATION_ATTR = "is-connection-validation-required";
    private static String CONNECTION_VALIDATION_METHOD_ATTR = "connection-validation-method";
    private static Map<String, String> systemProperties = new HashMap<String, String>();

    private static String fillOneConnectionPool(Properties properties, String poolName) {
        // A name is asked for only when the caller passes a blank one; the loop repeats until the
        // name is not in connectionPoolsNames.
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
        // The pattern also matches an empty password, and the field is nullable, so a blank answer
        // leaves the property unset.
        fillProperty(properties, "jdbc.pool." + poolName + ".password", "Пароль для базы данных",
                "[\\S]*", "Задайте пароль", true, null);
        // The name is recorded only after all its properties are filled, so a later pool cannot
        // reuse it.
        connectionPoolsNames.add(poolName);
        return poolName;
    }

    private static void fillProperty(Properties properties, String property, String visibleValue, String regExpr,
            String errDesc, Boolean isNullable, String defaultValue) {
        String value = interrogate(visibleValue + ": ", regExpr, errDesc, isNullable);
        // A blank answer falls back to defaultValue; with a null default the property is left
        // unset.
        if (StringUtils.isNoneBlank(value))
            properties.setProperty(property, value);
        else if (defaultValue != null)
            properties.setProperty(property, defaultValue);
    }

    private static void fillPropertyIfBlank(Properties properties, String property, String visibleValue, String regExpr,
            String errDesc, Boolean isNullable, String defaultValue) {
        String value = properties.getProperty(property, null);
        // A non-blank value already present is kept and the user is not asked.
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
        Map<String, Map<String, String>> sourcePoolAttributesByPoolName = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> sourcePoolPropertiesByPoolName = new HashMap<String, Map<String, String>>();

        Set<String> sourceConnectionPools = listSourceJdbcConnectionPools();
        Set<String> sourceConnectionPoolsToCheck = new HashSet<String>(sourceConnectionPools);
        sourceConnectionPoolsToCheck.remove("H2Pool");
        sourceConnectionPoolsToCheck.remove("__TimerPool");
        // H2Pool and __TimerPool do not count as source pools, so a source with only these fails
        // unless isNoConnectionPoolAllowed is set.
        if (!isNoConnectionPoolAllowed && sourceConnectionPoolsToCheck.size() == 0)
            throw new RuntimeException("Ошибка при копировании домена: Не найдены 'connection pools' у домена источника");

        // Properties and attributes are read for every source pool, including ones skipped below.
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
                sourceConnectionPoolsToCheck.remove("DerbyPool");
                // copyJdbcResources reads this flag to skip resources bound to DerbyPool, so this
                // method must run first.
                isDoNotCopyDerbyJDBSResource = true;
                // The count is checked again because dropping the default DerbyPool can leave no
                // pool to copy.
                if (!isNoConnectionPoolAllowed && sourceConnectionPoolsToCheck.size() == 0)
                    throw new RuntimeException("Ошибка при копировании домена: Не найдены 'connection pools' у домена источника");
                continue;
            }

            // A pool is created only when the target lacks it. The attributes and properties below
            // are set either way, so an existing pool takes the source values.
            if (!existingConnectionPools.contains(sourcePoolName)) {
                String poolClassName = sourcePoolAttributes.get("datasource-classname");
                String poolResourceType = sourcePoolAttributes.get("res-type");
                List<String> propertiesList = new ArrayList<String>();
                for (String propertyKey : sourcePoolProperties.keySet()) {
                    String value = sourcePoolProperties.get(propertyKey);
                    // "=" separates key from value in each pair, so an "=" inside a value is
                    // written as "\=" to keep it from being read as a separator.
                    if (value.contains("="))
                        value = value.replaceAll("=", "\\\\=");
                    if ("URL".equals(propertyKey) && value.contains(":"))
                        value = "'" + value + "'";
                    propertiesList.add(propertyKey + "=" + value);
                }
                String propertiesString = StringUtils.join(propertiesList, ":");
                // If the class name, resource type or property string is blank, no pool is created
                // here; the setAttribute calls below still run.
                if (StringUtils.isNoneBlank(poolClassName) && StringUtils.isNoneBlank(poolResourceType)
                        && StringUtils.isNoneBlank(propertiesString))
                    createSimpleConnectionPool(sourcePoolName, poolClassName, poolResourceType, propertiesString);
            }
            Boolean isConnectionValidationSet = false;
            Boolean isConnectionValidationMathodSet = false;
            for (String attributeKey : sourcePoolAttributes.keySet()) {
                // Setting "name" to the pool's own name would change nothing, so it is skipped.
                if ("name".equals(attributeKey) && sourcePoolName.equals(sourcePoolAttributes.get(attributeKey)))
                    continue;
                // признак проверки соединения задается только после метода проверки
                if (CONNECTION_VALIDATION_ATTR.equals(attributeKey) && !isConnectionValidationMathodSet)
                    continue;
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName + "." + attributeKey + "="
                        + sourcePoolAttributes.get(attributeKey));
                if (CONNECTION_VALIDATION_METHOD_ATTR.equals(attributeKey)) {
                    isConnectionValidationMathodSet = true;
                }
                if (CONNECTION_VALIDATION_ATTR.equals(attributeKey)) {
                    isConnectionValidationSet = true;
                }
            }
            // Source attributes come from a HashMap with no fixed order, so the validation flag
            // may come before the method and be skipped in the loop; it is set here, after the
            // method.
            if (!isConnectionValidationSet && sourcePoolAttributes.containsKey(CONNECTION_VALIDATION_ATTR)) {
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName + "." + CONNECTION_VALIDATION_ATTR
                        + "=" + sourcePoolAttributes.get(CONNECTION_VALIDATION_ATTR));
            }
            for (String propertyKey : sourcePoolProperties.keySet()) {
                setAttribute("domain.resources.jdbc-connection-pool." + sourcePoolName
                        + ".property." + propertyKey + "="
                        + sourcePoolProperties.get(propertyKey));
            }
        }
    }

    private static void copyJdbcResources() {
        Set<String> sourceJdbcResources = listSourceJdbcResources();
        Set<String> existingJdbcResources = listJdbcResources();
        for (String jdbcResource : sourceJdbcResources) {
            // The timer and default resources are not copied.
            if ("jdbc/__TimerPool".equals(jdbcResource) || "jdbc/__default".equals(jdbcResource))
                continue;
            String poolName = obtainPoolNameInSourceJdbcResourceFromDomainXml(jdbcResource);
            // A resource is skipped when its pool name is blank or when it points at a DerbyPool
            // that was not copied.
            if (("DerbyPool".equals(poolName) && isDoNotCopyDerbyJDBSResource) || !StringUtils.isNoneBlank(poolName))
                continue;
            if (!existingJdbcResources.contains(jdbcResource))
                createJdbcResource(jdbcResource, poolName);
            else {
                // An existing resource is kept and only pointed at the source pool.
                String poolNamePath = "domain.resources.jdbc-resource." + jdbcResource + ".pool-name";
                setAttribute(poolNamePath + "=" + poolName);
            }
        }
    }

    private static void copyJvmOptions() {
        Set<String> existingOptions = new HashSet<String>(
                Arrays.asList(getAttributeValue("configs.config.server-config.java-config.jvm-options").split(",")));

        final Set<String> sourceOptions = obtainJvmOptionsFromDomainXml(sourceXpathReader);

        // filterStandardJvmOptions changes the set it gets. Only options starting with a
        // JVM_OPTIONS prefix are deleted from the target and then recreated from the source; other
        // target options stay.
        for (String exsitingOption : filterStandardJvmOptions(existingOptions)) {
            deleteJvmOption(exsitingOption);
        }

        for (String sourceOption : filterStandardJvmOptions(sourceOptions)) {
            // Only the jsmev option is escaped; other source options are passed to createJvmOption
            // unchanged.
            if (sourceOption.startsWith(JVM_OPTION_JSMEV)) {
                // Backslashes are doubled before colons are escaped. In the other order the
                // backslashes added for the colons would be doubled too. Example:
                // "...location=C:\cfg" becomes "...location=C\:\\cfg".
                sourceOption = sourceOption.replaceAll("\\\\", "\\\\\\\\");
                sourceOption = sourceOption.replaceAll(":", "\\\\:");
            }
            createJvmOption(sourceOption);
        }
    }

    private static Set<String> obtainJvmOptionsFromDomainXml(XpathReader xpathReader) {
        Set<String> ret = new HashSet<String>();
        final NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/java-config/jvm-options/text()");

        for (int i = 0; i < nodes.getLength(); i++) {
            String jvmOptionValue = nodes.item(i).getNodeValue();
            // Blank text nodes are skipped, and the Set drops repeated options.
            if (StringUtils.isNoneBlank(jvmOptionValue))
                ret.add(jvmOptionValue);
        }
        return ret;
    }

    private static void copySystemProperties() {
        // This local map hides the static systemProperties field; this method copies the source
        // domain's properties, while createSystemProperties uses the field.
        Map<String, String> systemProperties = obtainSourceSystemPropertiesFromDomainXml();
        for (String systemProperty : systemProperties.keySet()) {
            createSystemProperty(systemProperty, systemProperties.get(systemProperty));
        }
    }

    private static void createSystemProperties() {
        for (String systemProperty : systemProperties.keySet()) {
            createSystemProperty(systemProperty, systemProperties.get(systemProperty));
        }
    }

    // оставляет в наборе только опции, начинающиеся с одной из JVM_OPTIONS
    private static Set<String> filterStandardJvmOptions(Set<String> jvmOptions) {
        // Entries are removed through the iterator so the loop can change the set without a
        // ConcurrentModificationException.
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


    private static void copyRestListner() {
        String listenerName = "rest-listener";
        Set<String> sourceNetworkListners = listSourceNetworkListeners();

        if (sourceNetworkListners.contains(listenerName)) {
            Map<String, String> sourceListenerAttributes = obtainSourceNodeAttributesByPathFromDomainXml(
                    "/domain/configs/config[@name='server-config']/network-config/network-listeners/network-listener[@name='" + listenerName + "']");
            if (sourceListenerAttributes.size() > 0) {
                String threadPoolName = sourceListenerAttributes.get("thread-pool");
                String protocolName = sourceListenerAttributes.get("protocol");
                // The listener cannot be rebuilt without both its thread pool and its protocol, so
                // a blank value stops the copy with an exception.
                if (!StringUtils.isNoneBlank(threadPoolName) || !StringUtils.isNoneBlank(protocolName))
                    throw new RuntimeException("Ошибка при копировании параметров RestListener");
                Map<String, String> sourceThreadPoolAttributes = obtainSourceNodeAttributesByPathFromDomainXml(
                        "/domain/configs/config[@name='server-config']/thread-pools/thread-pool[@name='" + threadPoolName + "']");
                Map<String, String> sourceProtocolAttributes = obtainSourceNodeAttributesByPathFromDomainXml("/domain/configs/config[@name='server-config']/network-config/protocols/protocol[@name='" + protocolName + "']");
                // Nothing is created unless the source thread pool has max-thread-pool-size and
                // the source protocol exists.
                if (sourceThreadPoolAttributes.containsKey("max-thread-pool-size") && sourceProtocolAttributes.size() > 0) {
                    Map<String, String> sourceHttpProtocolAttributes = obtainSourceNodeAttributesByPathFromDomainXml("/domain/configs/config[@name='server-config']/network-config/protocols/protocol[@name='" + protocolName + "']/http");
                    // If the source http element has no max-connections, 100 is used for both
                    // create-http and the setAttribute below.
                    sourceHttpProtocolAttributes.putIfAbsent("max-connections", "100");

                    Set<String> threadPools = executeListCommand("list-threadpools");
                    if (!threadPools.contains(threadPoolName))
                        executeCommand("create-threadpool --maxthreadpoolsize " + sourceThreadPoolAttributes.get("max-thread-pool-size") + " " + threadPoolName);
                    setAttribute("configs.config.server-config.thread-pools.thread-pool." + threadPoolName + ".max-thread-pool-size=" + sourceThreadPoolAttributes.get("max-thread-pool-size"));
                    Set<String> protocols = executeListCommand("list-protocols");
                    if (!protocols.contains(protocolName)) {
                        // The protocol must exist before create-http can add its http element.
                        executeCommand("create-protocol " + protocolName);
                        executeCommand("create-http --default-virtual-server=server --max-connection " + sourceHttpProtocolAttributes.get("max-connections") + " " + protocolName);
                    }
                    if (sourceProtocolAttributes.containsKey("security-enabled"))
                        setAttribute("configs.config.server-config.network-config.protocols.protocol." + protocolName + ".security-enabled=" + sourceProtocolAttributes.get("security-enabled"));
                    setAttribute("configs.config.server-config.network-config.protocols.protocol." + protocolName + ".http.max-connections=" + sourceHttpProtocolAttributes.get("max-connections"));

                    // The listener refers to the thread pool and protocol by name, so it is
                    // created only after both exist.
                    Set<String> networkListners = executeListCommand("list-network-listeners");
                    if (!networkListners.contains(listenerName)) {
                        String port = sourceListenerAttributes.get("port");
                        executeCommand("create-network-listener --enabled=true --threadpool " + threadPoolName + " --protocol " + protocolName + " --listenerport " + port + " " + listenerName);
                    }
                    setAttribute("configs.config.server-config.network-config.network-listeners.network-listener." + listenerName + ".thread-pool=" + threadPoolName);
                    setAttribute("configs.config.server-config.network-config.network-listeners.network-listener." + listenerName + ".protocol=" + protocolName);
                }
            }
        }
    }

    private static void copyJms() {
        List<String> jmsTypes = Arrays.asList("javax.jms.ConnectionFactory", "javax.jms.Queue", "javax.jms.Topic");
        Map<String, List<String>> jmsByType = new HashMap<String, List<String>>();

        for (String jmsType : jmsTypes) {
            // Each type gets a list even when the source has none, so createJms always receives
            // all three keys.
            jmsByType.put(jmsType, new ArrayList<String>());
            Set<String> sourceJmsResources = obtainSourceJmsResourcesFromDomainXml(jmsType);
            jmsByType.get(jmsType).addAll(sourceJmsResources);
        }
        createJms(jmsByType);
    }

    private static Set<String> obtainSourceJmsResourcesFromDomainXml(String jmsType) {
        return obtainJmsResourcesFromDomainXml(sourceXpathReader, jmsType);
    }
    
    private static Set<String> obtainJmsResourcesFromDomainXml(XpathReader xpathReader, String jmsType) {
        Set<String> ret = new HashSet<String>();
        // ConnectionFactory resources take two lookups: pools by connection-definition-name, then
        // connector resources by pool-name. Queues and topics are found directly by res-type. Any
        // other type throws.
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
}
