package ru.welvatec.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

public class Main
    {
    private static String domainName;
    /**
     * Stays "admin" unless the user is prompted and enters a login.
     */
    private static String login = "admin";
    private static Path passwordFile;
    private static boolean isCopyDomain = false;
    private static boolean isAddJms = false;
    private static boolean isAddPdf = false;
    private static boolean isPreferIPv4Stack = false;
    private static boolean isHasExternalPasswordFile = false;


    // Значение атрибута домена через команду asadmin "get"; из вывода отбрасывается строка об успешном выполнении и префикс "path="
    private static String getAttributeValue(Path asadminPath,
            int domainPort, String login, Path passwordFile, String path)
        {
        final String command = "get";

        String output = executeCommand(asadminPath, domainPort, login, passwordFile, command + " " + path);
        
        // Splitting on \r?\n handles both LF and CRLF output. The set drops duplicate lines and
        // their order.
        Set<String> result = new HashSet<>(Arrays.asList(output.split("(\\r?\\n)")));
        result.remove("Command " + command + " executed successfully.");
        
        // Expects one line of the form path=value to remain. For path "server.http-port", the line
        // "server.http-port=8080" yields "8080": 16 characters plus the '=' are cut off.
        return result.stream().findFirst().orElse("").substring(path.length() + 1);
        }




    private static boolean setAttribute(String path)
        {
        final String command = "set";
        
        String output = executeCommand(command + " " + path);
        
        Set<String> result = new HashSet<>(Arrays.asList(output.split("(\\r?\\n)")));
        
        System.out.println(result);
        
        // Only the exact asadmin success line counts as success. Any other output returns false
        // after being printed.
        return result.contains("Command " + command + " executed successfully.");
        }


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

        String argsModified[] = normalizeArgs(args);

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, argsModified);

        // Общие параметры
        if (cmd.hasOption("setup") && cmd.hasOption("domainCopy"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainCopy'. "
                    + "Копирование настроек домена не допускает указания состава установки");
        if (cmd.hasOption("setup") && cmd.hasOption("domainPort"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainPort'. "
                    + "Параметр установки 'domainPort' используется с копированием домена");
        if (cmd.hasOption("setup") && cmd.hasOption("domainName"))
            throw new RuntimeException("Не допустимый набор аргументов 'setup' и 'domainName'. "
                    + "Параметр установки 'domainName' используется с копированием домена");
        // Conflict checks run before setup is validated, so an invalid setup combined with
        // domainCopy reports the conflict first.
        if (!cmd.hasOption("setup") && cmd.hasOption("pdf"))
            throw new RuntimeException("Настройки конвертера можно прописать только при установке сервисного приложения");

        // Параметры установки
        if (cmd.hasOption("setup"))
            {
            String setupStr = cmd.getOptionValue("setup");

            // Exactly one of a, f, c or s is accepted, so combinations such as "as" are rejected.
            boolean isSetupCorrect = (setupStr.length() == 1
                    && ("a".equals(setupStr) || "f".equals(setupStr) || "c".equals(setupStr) || "s".equals(setupStr)));

            if (!isSetupCorrect)
                throw new RuntimeException("Не допустимый набор состава установки. Допустима установка только одной версии приложения. ('ФИАС', 'ФронтОфис', 'Сервис' или 'Коннектора')");

            // Together with the check above, pdf requires setup "s".
            if (! "s".equals(setupStr) && cmd.hasOption("pdf"))
                throw new RuntimeException("Настройки конвертера можно прописать только для сервисного приложения");
            }

        if (cmd.hasOption("domainPort"))
            {
            String strPort = cmd.getOptionValue("domainPort");

            // Digits only, so signs, spaces and empty values are rejected. The value is kept as
            // text.
            if (StringUtils.isBlank(strPort) || ! Pattern.compile("[0-9]+").matcher(strPort).matches())
                throw new RuntimeException("Указан некорректный порт в параметре 'domainPort'");
            }

        if (cmd.hasOption("domainName"))
            {
            String domainName = cmd.getOptionValue("domainName");

            // Letters and digits only, so hyphens, underscores and dots are rejected.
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

            // The earlier checks make domainCopy and setup mutually exclusive, so this branch
            // never has a setup value.
            parseArgumentsForDomainCopy(cmd);
            }
        else
            parseArguments(cmd);
        }

    // Без внешнего файла паролей логин и пароль запрашиваются у пользователя и записываются во временный файл
    private static void setPasswordFile(CommandLine cmd) throws Exception
        {
        if (cmd.hasOption("passwordFile"))
            {
            String strFilePath = cmd.getOptionValue("passwordFile");

            // A blank value leaves passwordFile null while the external flag is still set, so the
            // prompt below runs anyway.
            passwordFile = StringUtils.isNoneBlank(strFilePath) ? Paths.get(strFilePath) : null;
            isHasExternalPasswordFile = true;
            }
        // The prompt runs only while no file is known. A file from an earlier call is reused
        // without asking again.
        if (passwordFile == null)
            {
            login = interrogate("Введите логин для авторизации в домене"
                                + "[Нажмите 'Enter' для ввода логина 'admin' по умолчанию]: ",
                                ".+",
                                "Введите корректный логин",
                                true);
            // An empty answer at the login prompt falls back to "admin".
            if (StringUtils.isBlank(login))
                login = "admin";
            // \S+ rejects empty passwords and any containing whitespace.
            String password = interrogate("Введите пароль для авторизации в домене: ",
                                          "\\S+",
                                          "Введите корректный пароль",
                                          false);
            passwordFile = Files.createTempFile("pw", ".file");

            List<String> passwordFileContent = new ArrayList<>();
            // These are asadmin password-file keys, and both get the same password. Files.write
            // creates the temp file's content from scratch in UTF-8.
            passwordFileContent.add("AS_ADMIN_PASSWORD=" + password);
            passwordFileContent.add("AS_ADMIN_ALIASPASSWORD=" + password);

            Files.write(passwordFile, passwordFileContent, StandardCharsets.UTF_8);
            }
        }



    }
