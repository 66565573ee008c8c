package ru.welvatec.config;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class Main {

    private static Path asadminPath;

    private static Path domainPath;

    private static Path sourcePath;

    private static String domainName;

    private static String domainSourceName;

    private static int domainPort;

    private static int domainSourcePort;

    private static Properties mainProperties;

    private static boolean isNoConnectionPoolAllowed = false;

    private static XpathReader sourceXpathReader;

    /**
     * Reads the copy options, prompting for any missing paths, checks ports and names, then
     * creates the target domain.
     */
    private static void parseArgumentsForDomainCopy(CommandLine cmd) throws Exception {

        String strSourcePath = null;
        if (cmd.hasOption("source")) {
            strSourcePath = cmd.getOptionValue("source");
        } else {
            do {
                strSourcePath = Main.interrogate("Введите путь до папки домена источника: ", null,
                        "Введите корректный путь до папки", false);
                strSourcePath = Main.normalizePath(strSourcePath);
                if (!isFolderExist(strSourcePath)) {
                    System.out.println("\r\nНе найдена папка по указанному пути");
                }
            } while (!isFolderExist(strSourcePath));
        }

        sourcePath = StringUtils.isNoneBlank(strSourcePath) ? Paths.get(strSourcePath) : null;

        if (sourcePath != null) {
            File domainSourceDir = sourcePath.toFile();
            domainSourceName = domainSourceDir.getName();
        }

        String strPayaraPath;
        if (cmd.hasOption("payara")) {
            strPayaraPath = cmd.getOptionValue("payara");
            // A path given on the command line fails at once; only typed input is asked for again.
            if (!isFolderExist(strPayaraPath) || !isPayaraFolder(strPayaraPath)) {
                throw new RuntimeException("Скопировать настройки домена не удалось, так как по указанному пути '"
                    + strPayaraPath + " не найдена папка 'паяры' ");
            }
        } else {
            do {
                strPayaraPath = Main.interrogate("Введите путь до папки 'паяры': ", null,
                        "Введите корректный путь до папки 'паяры'", false);
                strPayaraPath = Main.normalizePath(strPayaraPath);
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
        String encoding = "UTF-8";
        if (cmd.hasOption("encoding")) {
            encoding = cmd.getOptionValue("encoding");
        }
        sourceXpathReader = XpathReader.createInstance(sourceDomainXmlPath.toString(), encoding);

        Path configSourcePath = sourcePath.resolve("config");
        domainSourcePort = Main.obtainDomainPort(configSourcePath);

        // If the option is given but blank, domainPort keeps its previous value instead of taking
        // the source port.
        if (cmd.hasOption("domainPort")) {
            String strDomainPort = cmd.getOptionValue("domainPort");
            if (StringUtils.isNoneBlank(strDomainPort)) {
                domainPort = Integer.parseInt(strDomainPort);
            }
        } else {
            domainPort = domainSourcePort;
        }

        Path asadminSourcePath = null;
        // Guard against a source folder too close to the filesystem root to have a grandparent.
        if (sourcePath.getParent() != null && sourcePath.getParent().getParent() != null) {
            Path sourcsePayaraPath = sourcePath.getParent().getParent();
            if (isPayaraFolder(sourcsePayaraPath.toString())) {
                String asadminName = SystemUtils.IS_OS_WINDOWS ? "asadmin.bat" : "asadmin";
                asadminSourcePath = sourcsePayaraPath.resolve("bin").resolve(asadminName);
            }
        }

        // Refuse the copy only when it would reuse the source port and the source domain is
        // running. The source asadmin is looked for two folders above the source domain; if that
        // folder fails isPayaraFolder, this check is skipped.
        if (domainPort == domainSourcePort
                && asadminSourcePath != null
                && isDomainRunning(asadminSourcePath, domainSourceName)) {
            throw new RuntimeException("Скопировать настройки домена не удалось, так как домен источник '"
                    + domainSourceName + "' запущен и использует порт '" + domainPort + "'. "
                    + "Остановите домен, который нужно скопировать или поменяйте порт для копии домена");
        }

        // Create the properties if needed so the core count has somewhere to be stored.
        if (isNeedSetCountProcessors()) {
            if (mainProperties == null) {
                mainProperties = new Properties();
            }
            fillPropertyIfBlank(mainProperties, "general.processors",
                    "Количество ядер", "[0-9]+", "Должен содержать количество ядер", false, null);
        }

        // Without the option, the copy takes the source folder's name, so the existence check
        // below rejects copying into the same Payara.
        if (cmd.hasOption("domainName")) {
            String domainNameOptionValue = cmd.getOptionValue("domainName");
            if (StringUtils.isNoneBlank(domainNameOptionValue)) {
                domainName = domainNameOptionValue;
            }
        } else {
            domainName = domainSourceName;
        }

        // Abort rather than create over an existing domain of the same name.
        if (isDomainExist(strPayaraPath, domainName)) {
            throw new RuntimeException("Скопировать настройки домена не удалось, так как по указанному пути '"
                    + strPayaraPath + "' домен '" + domainName + "' уже существует");
        }

        Path payaraPath = Paths.get(strPayaraPath);
        String asadminName = SystemUtils.IS_OS_WINDOWS ? "asadmin.bat" : "asadmin";
        asadminPath = payaraPath.resolve("bin").resolve(asadminName);

        // Set the password file before the asadmin calls below, which check ports and create the
        // domain.
        setPasswordFile(cmd);

        if (isDomainPortExistAndDomainRunning(asadminPath, strPayaraPath, domainPort)) {
            throw new RuntimeException("Ну удалось скопировать домен, так как порт домена '" + domainPort + "' "
                    + "уже используется в паяре '" + strPayaraPath + "'");
        }

        createDomain(asadminPath, domainName, domainPort);

        // For example, Payara /opt/payara and name d1 give /opt/payara/glassfish/domains/d1.
        domainPath = payaraPath.resolve("glassfish").resolve("domains").resolve(domainName);

        Path configPath = domainPath.resolve("config");

        // The port is read back from the new domain's config, replacing the value requested above.
        domainPort = Main.obtainDomainPort(configPath);
    }
}
