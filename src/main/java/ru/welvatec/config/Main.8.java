package ru.welvatec.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main {
    private static Path asadminPath;
    private static Path domainPath;
    private static Properties mainProperties;
    private static String login = "admin";
    private static Path passwordFile;
    private static String domainCertFolderPath = "";
    private static String passwordAlias = "pb-service-password";
    private static XpathReader sourceXpathReader;

    private static void copyEjbContainer() {
        String ejbContainerPattern = "configs.config.server-config.ejb-container";
        String ejbContainerPropertyPattern = "configs.config.server-config.ejb-container.property";
        String ejbContainerTimerServicePattern = "configs.config.server-config.ejb-container.ejb-timer-service";

        Integer processors = null;
        // A non-numeric general.processors makes parseInt throw NumberFormatException, so the copy
        // stops before any set command runs.
        if (mainProperties != null
                && StringUtils.isNoneBlank(mainProperties.getProperty("general.processors", null))) {
            processors = Integer.parseInt(mainProperties.getProperty("general.processors"));
        }

        String maxPoolSizePatern = "max-pool-size";
        // Copies the source max-pool-size as is. Only when it is blank and the processor count is
        // known is it sized at 15 per processor, e.g. 4 processors give 60.
        String maxPoolSize = obtainSourceEjbContainerAttributeValueFromDomainXml(maxPoolSizePatern);
        if (StringUtils.isBlank(maxPoolSize) && processors != null)
            maxPoolSize = String.format("%d", processors * 15);
        executeCommand("set " + ejbContainerPattern + "." + maxPoolSizePatern + "=" + maxPoolSize);

        List<String> ejbContainerPropertyList = Arrays
                .asList("thread-core-pool-size",
                        "thread-max-pool-size",
                        "thread-queue-capacity",
                        "thread-keep-alive-seconds",
                        "allow-core-thread-timeout",
                        "prestart-all-core-threads");

        obtainSourceEjbContainerPropertyListFromDomainXml();

        // The thread properties are written only when general.processors is set. Each keeps its
        // source value if present. Otherwise the defaults apply: core 2 per processor and max 15
        // per processor (4 processors give 8 and 60), queue 1000, keep-alive 600 seconds, and both
        // flags false.
        if (processors != null) {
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
    }

    /**
     * Returns true as soon as any sizing value is missing from the source domain: the
     * ejb-container itself, its max-pool-size, the thread-core-pool-size or thread-max-pool-size
     * property, or max-thread-pool-size on thread-pool-1. A missing or duplicated thread-pool-1
     * throws instead of returning.
     */
    private static boolean isNeedSetCountProcessors() {
        if (!isEjbContainerSourceExists())
            return true;

        ///Часть max-pool-size
        String maxPoolSizePatern = "max-pool-size";
        String maxPoolSize = obtainSourceEjbContainerAttributeValueFromDomainXml(maxPoolSizePatern);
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
     * Returns null when the attribute is absent, "" when it is present but blank, and the value
     * otherwise. Callers treat null and "" alike through isBlank. It throws unless server-config
     * has exactly one ejb-container.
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
     * Zero ejb-containers gives false, one gives true, and more than one throws.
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
     * Returns null both when the property is absent and when its value is blank. Several
     * properties with the same name throw.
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
     * Property names that are blank are skipped, and repeated names collapse into one set entry.
     */
    private static Set<String> obtainEjbContainerPropertyListFromDomainXml(XpathReader xpathReader) {
        NodeList nodes = xpathReader.obtainNodeList("/domain/configs/config[@name='server-config']/ejb-container/property");
        Set<String> ret = new HashSet<>();

        for (int i = 0; i < nodes.getLength(); i++) {
            String resourceName = nodes.item(i).getAttributes().getNamedItem("name").getNodeValue();

            if (StringUtils.isNoneBlank(resourceName)) {
                ret.add(resourceName);
            }
        }
        return ret;
    }

    private static String obtainSourceAttributeValueByPathFromDomainXml(String path, String attributeName) {
        return obtainAttributeValueByPathFromDomainXml(sourceXpathReader, path, attributeName);
    }

    /**
     * Unlike the ejb-container lookup, this never returns null: a missing or blank attribute gives
     * "". The path must match exactly one node, or it throws.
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

    private static Set<String> listSourceNetworkListeners() {
        String listenersPath = "/domain/configs/config[@name='server-config']/network-config/network-listeners/network-listener";
        return listSourceResourcesByPathFromDomainXml(listenersPath, "name");
    }

    private static Set<String> listSourceResourcesByPathFromDomainXml(String path, String selectiveAttribute) {
        return obtainResourcesByPathFromDomainXml(sourceXpathReader, path, selectiveAttribute);
    }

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
        System.out.println("Создание домена...");
        try {
            String createDomainCommand;
            if (domainPort != 4848) {
                // The asadmin --portbase value puts the admin port at base + 48, so subtracting
                // 2048 and adding 2000 gives domainPort - 48. For example, 5848 gives base 5800,
                // and the admin port stays 5848. The default 4848 is left to create-domain without
                // a base.
                int basePort = domainPort - 2048 + 2000;
                createDomainCommand = asadminPath + " --user " + login + " --passwordfile " + passwordFile.toString() + " create-domain --portbase " + basePort + " " + domainName;
            } else {
                createDomainCommand = asadminPath + " --user " + login + " --passwordfile " + passwordFile.toString() + " create-domain " + domainName;
            }
            executeCommandInRunTime(createDomainCommand);
        } catch (Exception ex) {
            throw new RuntimeException(" Ошибка при создании домена: " + ex.getMessage(), ex);
        }
    }

    /**
     * A path whose parent is "domains" under "glassfish" is taken as the domain folder itself and
     * matched by its name. Any other path is taken as the Payara root, and glassfish/domains is
     * scanned for a directory with that name.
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
     * Exactly one ".config" file must sit directly in the folder. Only its file name is returned,
     * not the full path.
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
     * A port counts as taken only if a domain configured with it is also running. A stopped domain
     * on the same port does not block it.
     */
    private static Boolean isDomainPortExistAndDomainRunning(Path asadminPath, String payraPath, int domainPort) throws Exception {
        System.out.println("\r\nПроверка занятости указанного порта...\r\n");

        Boolean ret = false;

        Path payaraPath = Paths.get(payraPath);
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
     * True only when the parent folder is named "domains" and the grandparent "glassfish".
     */
    private static Boolean isDomainFolder(String path) {
        Path domainOrPayaraPath = Paths.get(path);
        return "domains".equals(domainOrPayaraPath.getParent().toFile().getName())
                && "glassfish".equals(domainOrPayaraPath.getParent().getParent().toFile().getName());
    }

    /**
     * True when the path has a direct subdirectory named "glassfish".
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
     * Values not starting with '-' are trimmed and lose all double quotes, while options are kept
     * verbatim.
     */
    private static String[] normalizeArgs(String[] args) {
        StringUtils.join(args, " ");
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

        // Blanks are removed in a second pass, so values that become empty after quote stripping,
        // such as a lone "", are dropped too.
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
     * Quotes are stripped before trimming, so spaces that sat inside the quotes are trimmed as
     * well, e.g. ' " C:\x " ' becomes 'C:\x'.
     */
    private static String normalizePath(String path) {
        path = path.replaceAll("\"", "");
        path = path.trim();
        return path;
    }

    //keytool -export -keystore keystore.jks -storepass changeit -alias s1as -file s1as-service.cer
    private static void exportDomainCert() {
        // keystore.jks is preferred. keystore.p12 is taken as the fallback without checking that
        // it exists.
        Path keyStorePath = domainPath.resolve("config").resolve("keystore.jks");
        if (!keyStorePath.toFile().exists()) {
            keyStorePath = domainPath.resolve("config").resolve("keystore.p12");
        }

        if(StringUtils.isBlank(domainCertFolderPath)) {
            throw new RuntimeException("Не указана папка для экспорта сертификата домена!");
        }

        String exportCertPath = domainCertFolderPath + File.separator + "s1as-service.cer";
        // The regex matches two backslashes and the replacement writes one. This collapses the
        // doubled separator produced when domainCertFolderPath already ends with a backslash, e.g.
        // "C:\certs\\s1as-service.cer" becomes "C:\certs\s1as-service.cer".
        exportCertPath = exportCertPath.replaceAll("\\\\\\\\", "\\\\");

        String keytoolCommand = obtainKeyToolPath();
        System.out.println("Путь до keytool: '" + keytoolCommand + "'");

        // The keystore and certificate paths are quoted only on Windows.
        boolean needQuote = SystemUtils.IS_OS_WINDOWS;
        String fullCommand = keytoolCommand + " -export -keystore "
                + (needQuote ? "\"" : "") + keyStorePath + (needQuote ? "\"" : "")
                + " -storepass changeit -alias s1as -file "
                + (needQuote ? "\"" : "") + exportCertPath + (needQuote ? "\"" : "");

        executeCommandInRunTime(fullCommand);

        System.out.print("Сертификат домена экспортирован\n");
    }

    /**
     * Elsewhere keytool is taken from the PATH. On Windows the JDK comes from AS_JAVA in
     * asenv.bat, with asadminPath taken as <payara>/bin/asadmin, so two getParent calls reach the
     * Payara root. A blank AS_JAVA falls back to the plain "keytool".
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
        String ret = "";
        try {
            for (String line : Files.readAllLines(asenvBatPath)) {
                if (StringUtils.isNoneBlank(line)) {
                    if (line.startsWith("set AS_JAVA")) {
                        // The substring starts at the '=' itself, and the '=' is dropped only when
                        // something follows it. For example, "set AS_JAVA=C:\jdk" yields "C:\jdk".
                        // Only the first matching line is used.
                        ret = line.substring(line.indexOf("="));
                        if (ret.length() > 1) {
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

    private static void createPasswordAlias() {
        // The alias defaults to "pb-service-password", so it is blank only when reassigned.
        if (StringUtils.isBlank(passwordAlias)) {
            throw new RuntimeException("Не указан алиас для пароля");
        } else {
            executeCommand("create-password-alias " + passwordAlias);
            System.out.print("Алиас пароля создан\n");
        }
    }

    private static void switchHttpOff() {
        Set<String> existingHttpListeners = listHttpListeners();
        // The listener is disabled only if it exists, so no set command is issued for a name the
        // domain does not have.
        if (existingHttpListeners.contains("http-listener-1")) {
            executeCommand("set configs.config.server-config.network-config.network-listeners.network-listener.http-listener-1.enabled=false");
        }
    }
}
