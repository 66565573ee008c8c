/*
 * Integration tests that run the packaged tool through Tool against a real Payara install, then
 * read each new domain's domain.xml back by XPath. Each test writes its config files or answers,
 * runs the jar, and checks the exit code and output with assertDone or assertRefused. It then
 * asserts pool, resource, listener and thread settings, JVM options and copied files. Every domain
 * a test may create is recorded in domains, and removeDomains stops and deletes those domains
 * after each test, so a later run can reuse names and ports.
 */
package ru.welvatec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the tool, each on its own port base, against the unpacked Payara. */
class MainIT {

    static final String SERVER = "/domain/configs/config[@name='server-config']";
    /**
     * POOL and RESOURCE leave a quoted predicate open, so callers append the name and "']" before
     * any further path.
     */
    static final String POOL = "/domain/resources/jdbc-connection-pool[@name='";
    static final String RESOURCE = "/domain/resources/jdbc-resource[@jndi-name='";

    /**
     * JUnit gives each test a fresh folder here. The folder holds the run folders, source trees
     * and connector config folders, and JUnit deletes it afterwards.
     */
    @TempDir
    Path temp;

    /**
     * Names are added before the run, so a domain is removed even when its run or an assertion
     * fails.
     */
    final List<String> domains = new ArrayList<>();

    /**
     * This runs after every test, including a failed one. removeDomain skips names that have no
     * domain folder, so refused runs and names listed twice cost nothing.
     */
    @AfterEach
    void removeDomains() throws Exception {
        for (String domain : domains) {
            Tool.removeDomain(domain);
        }
    }

    /**
     * Also registers the name for cleanup. The fixed xmx 1024 and processors 2 are what
     * frontDomain later expects as -Xmx1024m and as the processor-based sizes.
     */
    String mainConfig(String domainName, int domainPort) {
        domains.add(domainName);
        return "general.domainName=" + domainName + "\ngeneral.domainPort=" + domainPort
                + "\ngeneral.xmx=1024\ngeneral.processors=2\n";
    }

    /**
     * All pools share host db.local, port 5432 and user pb; only the type, database and password
     * vary. For example, pool("MainPool", "postgres", "main", "a=b") yields six lines that start
     * with jdbc.pool.MainPool., among them password=a=b.
     */
    static String pool(String name, String type, String database, String password) {
        String prefix = "jdbc.pool." + name + ".";
        return prefix + "type=" + type + "\n" + prefix + "host=db.local\n" + prefix + "port=5432\n"
                + prefix + "user=pb\n" + prefix + "password=" + password + "\n" + prefix + "database=" + database + "\n";
    }

    /**
     * The install folder and the admin password file are appended after the test's own arguments,
     * so the run takes its admin credentials from the run's password file.
     */
    List<String> args(Tool tool, String... args) {
        List<String> ret = new ArrayList<>(Arrays.asList(args));
        ret.addAll(Arrays.asList("-payara", Tool.PAYARA.toString(), "-passwordFile", tool.passwordFile.toString()));
        return ret;
    }

    @Test
    void frontDomain() throws Exception {
        // Three resources are mapped, but only MainPool and LogPool get pool definitions; H2Pool
        // is named without a pool block.
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("front", 7048),
                "frontConfig.properties", "jdbc.resource.pbMainBase=MainPool\njdbc.resource.pbLogBase=LogPool\n"
                        + "jdbc.resource.searchAppBase=H2Pool\n"
                        + pool("MainPool", "postgres", "main", "a=b") + pool("LogPool", "postgres", "log", "secret"));
        Path source = temp.resolve("source");
        // lib/ext and config are expected to arrive in the domain and lib/databases not, as the
        // checks at the end of the test show.
        Files.createDirectories(source.resolve("lib/ext"));
        Files.createDirectories(source.resolve("lib/databases"));
        Files.createDirectories(source.resolve("config"));
        Files.write(source.resolve("lib/ext/app.jar"), new byte[]{1});
        Files.write(source.resolve("lib/databases/base.db"), new byte[]{1});
        Files.write(source.resolve("config/logging.properties"), "handlers=test\n".getBytes(StandardCharsets.UTF_8));

        tool.run(args(tool, "-setup", "f", "-source", source.toString())).assertDone();

        Tool.Xml xml = Tool.domainXml("front");
        // The admin listener takes the configured domainPort as it is.
        assertEquals("7048", xml.value(SERVER + "//network-listener[@name='admin-listener']/@port"));
        List<String> options = xml.jvmOptions();
        // -Xmx1024m comes from general.xmx=1024, and the absent -Xmx512m shows the old heap option
        // was replaced rather than kept beside it.
        assertTrue(options.containsAll(Arrays.asList("-Xmx1024m", "-Djava.net.preferIPv4Stack=true",
                "-Doracle.mds.cache=simple", "-DUseSunHttpHandler=true")), options.toString());
        assertFalse(options.contains("-Xmx512m"));
        // two postgres pools: each is XA and has a NonJTA twin
        for (String pool : Arrays.asList("MainPool", "LogPool")) {
            assertEquals("javax.sql.XADataSource", xml.value(POOL + pool + "']/@res-type"));
            assertEquals("org.postgresql.ds.PGConnectionPoolDataSource", xml.value(POOL + pool + "NonJTA']/@datasource-classname"));
            assertEquals("true", xml.value(POOL + pool + "NonJTA']/@non-transactional-connections"));
        }
        // A password containing '=' survives whole, so only the first '=' of the properties line
        // separates key from value.
        assertEquals("a=b", xml.value(POOL + "MainPool']/property[@name='Password']/@value"));
        assertEquals("main", xml.value(POOL + "MainPool']/property[@name='DatabaseName']/@value"));
        assertEquals("MainPool", xml.value(RESOURCE + "jdbc/pbMainBase']/@pool-name"));
        assertEquals("MainPoolNonJTA", xml.value(RESOURCE + "jdbc/pbMainBaseNonJTA']/@pool-name"));
        assertEquals("LogPoolNonJTA", xml.value(RESOURCE + "jdbc/pbLogBaseNonJTA']/@pool-name"));
        // H2Pool gets a plain and an XA resource but no NonJTA one, unlike the two postgres pools.
        assertEquals("H2Pool", xml.value(RESOURCE + "jdbc/searchAppBase']/@pool-name"));
        assertEquals("H2Pool", xml.value(RESOURCE + "jdbc/searchAppBaseXA']/@pool-name"));
        assertEquals(0, xml.count(RESOURCE + "jdbc/searchAppBaseNonJTA']"));
        // sizes from general.processors=2
        assertEquals("30", xml.value(SERVER + "/ejb-container/@max-pool-size"));
        assertEquals("4", xml.value(SERVER + "/ejb-container/property[@name='thread-core-pool-size']/@value"));
        assertEquals("1000", xml.value(SERVER + "/ejb-container/property[@name='thread-queue-capacity']/@value"));
        assertEquals("jdbc/__TimerPool", xml.value(SERVER + "/ejb-container/ejb-timer-service/@timer-datasource"));
        assertEquals("140", xml.value(SERVER + "//thread-pool[@name='thread-pool-1']/@max-thread-pool-size"));
        // 7083 is 35 above the admin port 7048; domainCopy expects the same offset, 7648 to 7683.
        assertEquals("7083", xml.value(SERVER + "//network-listener[@name='rest-listener']/@port"));
        assertEquals("2", xml.value(SERVER + "//thread-pool[@name='rest-thread-pool']/@max-thread-pool-size"));
        Path domain = Tool.DOMAINS.resolve("front");
        assertTrue(Files.exists(domain.resolve("lib/ext/app.jar")));
        assertFalse(Files.exists(domain.resolve("lib/databases/base.db")));
        // The check is a contains, so the domain's logging.properties must include the source's
        // line but may hold more.
        assertTrue(new String(Files.readAllBytes(domain.resolve("config/logging.properties")), StandardCharsets.UTF_8).contains("handlers=test"));
    }

    @Test
    void connectorDomain() throws Exception {
        // A folder with exactly one .config file, which the connector setup accepts without asking
        // again.
        Path configFolder = Files.createDirectories(temp.resolve("jsmev"));
        Files.write(configFolder.resolve("jsmev.config"), "<config/>".getBytes(StandardCharsets.UTF_8));
        // general.path.config points the setup at that folder, so no folder question is asked.
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("connector", 7148),
                "connectorConfig.properties", "jdbc.resource.pbJSmev=pbJSmev\n" + pool("pbJSmev", "oracle", "ORCL", "secret")
                        + "general.path.config=" + configFolder + "\n");

        // An empty source folder means no libraries or config files get copied; only -addJms and
        // -preferIPv4Stack change the result.
        tool.run(args(tool, "-setup", "c", "-addJms", "-preferIPv4Stack", "-source", Files.createDirectories(temp.resolve("empty")).toString())).assertDone();

        Tool.Xml xml = Tool.domainXml("connector");
        // The oracle pool gets a single URL built from host, port and database: db.local, 5432,
        // ORCL gives jdbc:oracle:thin:@db.local:5432:ORCL. No ServerName property is set.
        assertEquals("jdbc:oracle:thin:@db.local:5432:ORCL", xml.value(POOL + "pbJSmev']/property[@name='URL']/@value"));
        assertEquals(0, xml.count(POOL + "pbJSmev']/property[@name='ServerName']"));
        assertEquals("3000", xml.value(POOL + "pbJSmev']/@idle-timeout-in-seconds"));
        assertEquals("pbJSmev", xml.value(RESOURCE + "jdbc/pbJSmev']/@pool-name"));
        // The config file is copied into the domain's config folder, and the location option
        // checked below points at that copy through instanceRoot.
        assertTrue(Files.exists(Tool.DOMAINS.resolve("connector/config/jsmev.config")));
        List<String> options = xml.jvmOptions();
        assertTrue(options.containsAll(Arrays.asList(
                "-Dru.welvatec.jsmev.config.location=${com.sun.aas.instanceRoot}/config/jsmev.config",
                "-Dfish.payara.classloading.delegate=false", "-Djava.net.preferIPv4Stack=true",
                "-Djava.net.preferIPv6Addresses=false")), options.toString());
        // -addJms yields nine queues, one of them the dead message queue mq.sys.dmq with the
        // physical name dmq.
        assertEquals(9, xml.count("/domain/resources/admin-object-resource[@res-type='javax.jms.Queue']"));
        assertEquals("dmq", xml.value("/domain/resources/admin-object-resource[@jndi-name='mq.sys.dmq']/property[@name='Name']/@value"));
        assertEquals("Smev3Queue", xml.value("/domain/resources/admin-object-resource[@jndi-name='jms/Smev3Queue']/property[@name='Name']/@value"));
        // The count leaves out Payara's own connector resources, whose JNDI names contain
        // __default.
        assertEquals(8, xml.count("/domain/resources/connector-resource[not(contains(@jndi-name, '__default'))]"));
    }

    @Test
    void fiasDomain() throws Exception {
        // The http host has blanks around it and the https password is empty. The expected options
        // show the host trimmed, and no https user is set without a password.
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("fias", 7248)
                        + "general.proxy.http.host= proxy.local \ngeneral.proxy.http.port=3128\ngeneral.proxy.http.user=u\n"
                        + "general.proxy.http.pass=p\ngeneral.proxy.https.host=proxy.local\ngeneral.proxy.https.port=3129\n"
                        + "general.proxy.https.user=u\ngeneral.proxy.https.pass=\n",
                "fiasConfig.properties", "jdbc.resource.pbMainBaseFias=pbMainBaseFias\n" + pool("pbMainBaseFias", "microsoft", "fias", "secret"));
        // The file sits in source/config, and the run gets source, the parent, as its source
        // folder.
        Path source = Files.createDirectories(temp.resolve("source/config"));
        Files.write(source.resolve("pb-fias.properties"), "fias=1\n".getBytes(StandardCharsets.UTF_8));

        tool.run(args(tool, "-setup", "a", "-source", source.getParent().toString())).assertDone();

        Tool.Xml xml = Tool.domainXml("fias");
        assertEquals("pbMainBaseFias", xml.value(RESOURCE + "jdbc/pbMainBaseFias']/@pool-name"));
        // The microsoft type maps to the SQL Server pooled data source, and unlike postgres it
        // gets no NonJTA twin pool.
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource", xml.value(POOL + "pbMainBaseFias']/@datasource-classname"));
        assertEquals(0, xml.count(POOL + "pbMainBaseFiasNonJTA']"));
        assertTrue(Files.exists(Tool.DOMAINS.resolve("fias/config/pb-fias.properties")));
        List<String> options = xml.jvmOptions();
        assertTrue(options.containsAll(Arrays.asList(
                "-Dru.welvatec.fias-settings-file=${com.sun.aas.instanceRoot}/config/pb-fias.properties",
                "-Dhttp.proxyHost=proxy.local", "-Dhttp.proxyPort=3128", "-Dhttp.proxyUser=u", "-Dhttp.proxyPassword=p",
                "-Dhttps.proxyHost=proxy.local", "-Dhttps.proxyPort=3129")), options.toString());
        // https credentials only as a pair
        assertFalse(options.contains("-Dhttps.proxyUser=u"), options.toString());
    }

    @Test
    void serviceDomain() throws Exception {
        // No mainConfig here, so the name is registered by hand before it is typed at a prompt.
        domains.add("service");
        // A run folder with no config files, so name, port and PDF settings come only from
        // answers.
        Tool tool = new Tool(temp);
        Path certFolder = Files.createDirectories(temp.resolve("cert"));
        Path libreHome = Files.createDirectories(temp.resolve("libre"));

        tool.run(args(tool, "-setup", "s", "-pdf"),
                "Введите имя домена", "service",
                "Введите порт домена", "7348",
                "Введите путь до папки для экспорта сертификата домена", certFolder.toString(),
                "Добавить настройки PDF конвертера", "y",
                "Введите тип pdf конвертера", "libre",
                "Путь до папки установки LibreOffice", libreHome.toString(),
                "Порты для запуска LibreOffice", "8100").assertDone();

        Tool.Xml xml = Tool.domainXml("service");
        assertEquals("false", xml.value(SERVER + "//network-listener[@name='http-listener-1']/@enabled"));
        // The domain certificate is exported under the s1as alias with the domain name appended.
        assertTrue(Files.size(certFolder.resolve("s1as-service.cer")) > 0);
        // The alias is listed by asking the running domain on its admin port with the run's admin
        // password file.
        assertTrue(Tool.asadmin("--port", "7348", "--user", "admin", "--passwordfile", tool.passwordFile.toString(),
                "list-password-aliases").contains("pb-service-password"));
        assertEquals("libre-office", xml.value(SERVER + "/system-property[@name='word-to-pdf.engine']/@value"));
        assertEquals(libreHome.toString(), xml.value(SERVER + "/system-property[@name='word-to-pdf.libre.office-home']/@value"));
        assertEquals("8100", xml.value(SERVER + "/system-property[@name='word-to-pdf.libre.port-numbers']/@value"));
        // No config file gives a memory size here, and the domain must carry no -Xmx1024m option.
        assertEquals(0, xml.count("//jvm-options[.='-Xmx1024m']"));
    }

    @Test
    void setupByPrompts() throws Exception {
        // Without -setup and -passwordFile, every setting and the admin login and password are
        // asked for. The empty answers take whatever the tool does with a blank line.
        domains.add("prompted");
        Tool tool = new Tool(temp);

        tool.run(Arrays.asList("-payara", Tool.PAYARA.toString()),
                "Введите путь до папки с библиотеками", "",
                "Введите имя домена", "prompted",
                "Введите порт домена", "7448",
                "Для какого типа приложения", "fias",
                "Объем оперативной памяти", "1024",
                "Количество ядер", "2",
                "Настроить http proxy", "y",
                "Хост для http прокси сервера", "proxy.local",
                "Порт для http прокси сервера", "3128",
                "Логин для http прокси сервера", "u",
                "Пароль для http прокси сервера", "p",
                "Настроить https proxy", "n",
                "Тип connection-pool", "postgres",
                "Хост сервера базы данных", "db.local",
                "Порт сервера базы данных", "5432",
                "Имя базы данных", "fiasdb",
                "Имя пользователя для базы данных", "pb",
                "Пароль для базы данных", "secret",
                "Введите логин для авторизации в домене", "",
                "Введите пароль для авторизации в домене", Tool.PASSWORD).assertDone();

        Tool.Xml xml = Tool.domainXml("prompted");
        assertEquals("7448", xml.value(SERVER + "//network-listener[@name='admin-listener']/@port"));
        assertEquals("fias", xml.value(RESOURCE + "jdbc/pbMainBaseFias']/@pool-name"));
        // The resource pbMainBaseFias points at a pool named fias, and the typed database name
        // lands in that pool.
        assertEquals("fiasdb", xml.value(POOL + "fias']/property[@name='DatabaseName']/@value"));
        List<String> options = xml.jvmOptions();
        assertTrue(options.containsAll(Arrays.asList("-Xmx1024m", "-Dhttp.proxyHost=proxy.local", "-Dhttp.proxyUser=u")), options.toString());
        // Answering n to the https question leaves no https option of any kind.
        assertFalse(options.stream().anyMatch(option -> option.startsWith("-Dhttps.")), options.toString());
        // the password file written for the run is gone, also after a run stopped midway
        assertEquals(0, tool.dir.resolve("tmp").toFile().list().length);
        // The second run uses an empty frontConfig, so no pools are set. It gets login and
        // password at prompts and is stopped by stopAt once domain setup starts, so it ends
        // midway.
        tool = new Tool(temp, "mainConfig.properties", mainConfig("stopped", 8348), "frontConfig.properties", "");
        tool.stopAt = "Старт настройки домена";
        tool.run(Arrays.asList("-setup", "f", "-source", Files.createDirectories(temp.resolve("empty")).toString(),
                "-payara", Tool.PAYARA.toString()), "Введите логин", "", "Введите пароль", Tool.PASSWORD);
        // The tmp folder is java.io.tmpdir of the run, so an empty folder means the stopped run
        // left no temporary file.
        assertEquals(0, tool.dir.resolve("tmp").toFile().list().length);
    }

    /**
     * Turns a test resource folder into a file path. This works only while resources are plain
     * folders on disk, not entries in a jar.
     */
    static String resource(String name) throws Exception {
        return Paths.get(MainIT.class.getResource("/" + name).toURI()).toString();
    }

    @Test
    void domainCopy() throws Exception {
        // All copy settings are passed as arguments and the password file comes from args, so this
        // run needs no answers.
        domains.add("copy");
        Tool tool = new Tool(temp);

        tool.run(args(tool, "-domainCopy", "-source", resource("copy1251"), "-domainName", "copy", "-domainPort", "7648",
                "-encoding", "windows-1251", "-addJms")).assertDone();

        Tool.Xml xml = Tool.domainXml("copy");
        assertEquals("7648", xml.value(SERVER + "//network-listener[@name='admin-listener']/@port"));
        // The pool keeps the source's XA data source class and its own sizes and validation flag
        // instead of the values a setup would pick.
        assertEquals("org.postgresql.xa.PGXADataSource", xml.value(POOL + "MainPool']/@datasource-classname"));
        assertEquals("64", xml.value(POOL + "MainPool']/@max-pool-size"));
        assertEquals("true", xml.value(POOL + "MainPool']/@is-connection-validation-required"));
        assertEquals("main", xml.value(POOL + "MainPool']/property[@name='DatabaseName']/@value"));
        assertEquals("MainPool", xml.value(RESOURCE + "jdbc/pbMainBase']/@pool-name"));
        // the sample DerbyPool and its resource stay behind
        assertEquals(0, xml.count(POOL + "DerbyPool']"));
        assertEquals(0, xml.count(RESOURCE + "jdbc/sample']"));
        List<String> options = xml.jvmOptions();
        // Heap and proxy options come from the source, while the default heap and the source's
        // other option are dropped.
        assertTrue(options.containsAll(Arrays.asList("-Xmx777m", "-Dhttp.proxyHost=proxy.local")), options.toString());
        assertFalse(options.contains("-Xmx512m") || options.contains("-Dother.option=1"), options.toString());
        // the source's ejb-container values, the missing ones from the defaults
        assertEquals("33", xml.value(SERVER + "/ejb-container/@max-pool-size"));
        assertEquals("5", xml.value(SERVER + "/ejb-container/property[@name='thread-core-pool-size']/@value"));
        assertEquals("500", xml.value(SERVER + "/ejb-container/property[@name='thread-queue-capacity']/@value"));
        assertEquals("600", xml.value(SERVER + "/ejb-container/property[@name='thread-keep-alive-seconds']/@value"));
        assertEquals("jdbc/__TimerPool", xml.value(SERVER + "/ejb-container/ejb-timer-service/@timer-datasource"));
        assertEquals("123", xml.value(SERVER + "//thread-pool[@name='thread-pool-1']/@max-thread-pool-size"));
        // The rest port is set again from the new admin port, 7648 plus 35, not taken from the
        // source.
        assertEquals("7683", xml.value(SERVER + "//network-listener[@name='rest-listener']/@port"));
        assertEquals("7", xml.value(SERVER + "//thread-pool[@name='rest-thread-pool']/@max-thread-pool-size"));
        assertEquals("7", xml.value(SERVER + "//protocol[@name='rest-protocol']/http/@max-connections"));
        // The source is read as windows-1251 and domain.xml is read back as UTF-8, so matching
        // Cyrillic text shows the encoding was applied; the backslash in the path is also kept.
        assertEquals("Отчёты", xml.value(SERVER + "/system-property[@name='pb.title']/@value"));
        assertEquals("C:\\Отчёты за год", xml.value(SERVER + "/system-property[@name='pb.home']/@value"));
        // The source's own JMS factory and queue are copied alongside what -addJms adds.
        assertEquals("jms/MyFactory", xml.value("/domain/resources/connector-resource[@jndi-name='jms/MyFactory']/@jndi-name"));
        assertEquals("MyQueue", xml.value("/domain/resources/admin-object-resource[@jndi-name='jms/MyQueue']/property[@name='Name']/@value"));
    }

    @Test
    void refusesConflictingAndMalformedOptions() throws Exception {
        // In each row the first item is the expected part of the refusal message and the rest are
        // the arguments.
        String[][] refusals = {
                {"Не допустимый набор аргументов 'setup' и 'domainCopy'", "-setup", "f", "-domainCopy"},
                {"Не допустимый набор аргументов 'setup' и 'domainPort'", "-setup", "f", "-domainPort", "7900"},
                {"Не допустимый набор аргументов 'setup' и 'domainName'", "-setup", "f", "-domainName", "other"},
                {"только при установке сервисного приложения", "-pdf"},
                {"только для сервисного приложения", "-setup", "f", "-pdf"},
                {"Не допустимый набор состава установки", "-setup", "fa"},
                {"Указан некорректный порт", "-domainCopy", "-domainPort", "79a"},
                {"Указан некорректное имя домена", "-domainCopy", "-domainName", "bad_name"},
                // the console input ends before the source folder is given
                {"Ввод завершён без ответа на вопрос: Введите путь до папки домена источника", "-domainCopy"}};
        // Each row gets a fresh run folder with no config files, so nothing left by an earlier row
        // can affect it.
        for (String[] refusal : refusals) {
            Tool tool = new Tool(temp);
            // No answers are given, so console input closes at once; the last row relies on this
            // to end its prompt without an answer.
            tool.run(args(tool, Arrays.copyOfRange(refusal, 1, refusal.length))).assertRefused(refusal[0]);
        }
    }

    @Test
    void refusesExistingNameAndBusyPorts() throws Exception {
        domains.add("busy");
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("busy", 7848));
        // With portbase 7700, Payara puts the admin port of busy at 7748, the port the later
        // refusals name.
        Tool.asadmin("--user", "admin", "--passwordfile", tool.passwordFile.toString(), "create-domain", "--portbase", "7700", "busy");
        Tool.asadmin("start-domain", "busy");

        String empty = Files.createDirectories(temp.resolve("empty")).toString();
        // The mainConfig names busy, which already exists, so the setup stops before creating
        // anything.
        tool.run(args(tool, "-setup", "f", "-source", empty)).assertRefused("домен 'busy' уже существует");
        tool = new Tool(temp, "mainConfig.properties", mainConfig("other", 7748));
        // The port 7748 belongs to the running busy domain, so a new domain may not take it.
        tool.run(args(tool, "-setup", "f", "-source", empty)).assertRefused("указанный порт домена в настройках '7748' уже используется");
        // a copy of a running domain onto its own port is refused before any question
        tool.run(args(tool, "-domainCopy", "-source", Tool.DOMAINS.resolve("busy").toString(), "-domainName", "other"))
                .assertRefused("домен источник 'busy' запущен и использует порт '7748'");
        // Neither refused run for other may leave a domain folder behind.
        assertFalse(Files.exists(Tool.DOMAINS.resolve("other")));
        // answers typed ahead all count
        tool.run(Arrays.asList("-domainCopy", "-source", resource("incomplete"), "-domainName", "other", "-domainPort", "7748",
                "-payara", Tool.PAYARA.toString()), "", "3", "", "", "", Tool.PASSWORD)
                .assertRefused("порт домена '7748' уже используется");
    }

    @Test
    void singlePostgresPoolGetsNoXaTwin() throws Exception {
        // MainPool is the only postgres pool here, compared with the two pools in frontDomain.
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("single", 7548),
                "frontConfig.properties", "jdbc.resource.pbMainBase=MainPool\n"
                        + pool("MainPool", "postgres", "main", "secret"));

        tool.run(args(tool, "-setup", "f", "-source", Files.createDirectories(temp.resolve("empty")).toString())).assertDone();

        Tool.Xml xml = Tool.domainXml("single");
        // With a single postgres pool the pool is a plain pooled data source rather than XA.
        assertEquals("javax.sql.ConnectionPoolDataSource", xml.value(POOL + "MainPool']/@res-type"));
        assertEquals("org.postgresql.ds.PGConnectionPoolDataSource", xml.value(POOL + "MainPool']/@datasource-classname"));
        // The NonJTA resource is still made, pointing at MainPool's NonJTA twin.
        assertEquals("MainPoolNonJTA", xml.value(RESOURCE + "jdbc/pbMainBaseNonJTA']/@pool-name"));
        // No searchAppBase mapping is in this config, so neither of its resources appears.
        assertEquals(0, xml.count(RESOURCE + "jdbc/searchAppBaseXA']"));
        assertEquals(0, xml.count(RESOURCE + "jdbc/searchAppBase']"));
    }

    @Test
    void copyOfSourceWithoutPoolsAndSizes() throws Exception {
        // Both names are registered, since the second run could leave a domain if it were not
        // refused.
        domains.add("bare");
        domains.add("nopools");
        Tool tool = new Tool(temp);

        // sizes missing in the source come from the processor count asked for
        tool.run(args(tool, "-domainCopy", "-source", resource("incomplete"), "-domainName", "bare", "-domainPort", "7848",
                "-noConnectionPoolAllowed"), "Количество ядер", "3").assertDone();

        // The source has no sizes, so they come from the three typed processors: 45 EJBs, 6 core
        // threads, 45 max threads and 160 worker threads.
        Tool.Xml xml = Tool.domainXml("bare");
        assertEquals("45", xml.value(SERVER + "/ejb-container/@max-pool-size"));
        assertEquals("6", xml.value(SERVER + "/ejb-container/property[@name='thread-core-pool-size']/@value"));
        assertEquals("45", xml.value(SERVER + "/ejb-container/property[@name='thread-max-pool-size']/@value"));
        assertEquals("160", xml.value(SERVER + "//thread-pool[@name='thread-pool-1']/@max-thread-pool-size"));
        assertEquals("jdbc/__TimerPool", xml.value(SERVER + "/ejb-container/ejb-timer-service/@timer-datasource"));

        // only H2Pool and __TimerPool in the source: no copy without -noConnectionPoolAllowed
        tool.run(args(tool, "-domainCopy", "-source", resource("incomplete"), "-domainName", "nopools", "-domainPort", "7948"),
                "Количество ядер", "3");
        // The exit code and message are checked directly, because assertRefused would also fail if
        // 'Создание домена' had been printed.
        assertTrue(tool.exitCode != 0 && tool.output.contains("Не найдены 'connection pools' у домена источника"), tool.output);
    }

    @Test
    void connectorConfigFolderIsAskedAgainOrRefused() throws Exception {
        // empty has no .config file and one has exactly one. The run folder has only mainConfig,
        // so pool and folder are both asked for.
        Path empty = Files.createDirectories(temp.resolve("empty"));
        Path one = Files.createDirectories(temp.resolve("one"));
        Files.write(one.resolve("jsmev.config"), new byte[]{1});
        Tool tool = new Tool(temp, "mainConfig.properties", mainConfig("connprompt", 8148));

        // The folder question comes twice. Tool.run searches for the second prompt only after the
        // first match, so it needs a fresh print of the question.
        tool.run(args(tool, "-setup", "c", "-source", empty.toString()),
                "Тип connection-pool", "oracle",
                "Хост сервера базы данных", "db.local",
                "Порт сервера базы данных", "1521",
                "Имя базы данных", "ORCL",
                "Имя пользователя для базы данных", "pb",
                "Пароль для базы данных", "secret",
                "Путь до папки с конфигурационным файлом", empty.toString(),
                "Путь до папки с конфигурационным файлом", one.toString()).assertDone();

        // The empty folder is refused with this message and the question is repeated, rather than
        // ending the run.
        assertTrue(tool.output.contains("По указанному пути '" + empty + "' не найдено файла конфигурации для коннектора"));

        // The typed answers produce a pool named smev behind the pbJSmev resource.
        assertEquals("smev", Tool.domainXml("connprompt").value(RESOURCE + "jdbc/pbJSmev']/@pool-name"));
        assertTrue(Files.exists(Tool.DOMAINS.resolve("connprompt/config/jsmev.config")));

        Path two = Files.createDirectories(temp.resolve("two"));
        Files.write(two.resolve("a.config"), new byte[]{1});
        Files.write(two.resolve("b.config"), new byte[]{1});
        // This time the folder comes from general.path.config and holds two .config files.
        tool = new Tool(temp, "mainConfig.properties", mainConfig("conntwo", 8248), "connectorConfig.properties",
                "jdbc.resource.pbJSmev=pbJSmev\n" + pool("pbJSmev", "oracle", "ORCL", "secret") + "general.path.config=" + two + "\n");
        tool.run(args(tool, "-setup", "c", "-source", empty.toString()));
        // A folder from the config file with several config files ends the run with a non-zero
        // exit instead of a new question.
        assertTrue(tool.exitCode != 0 && tool.output.contains("найдено несколько файлов конфигурации для коннектора"), tool.output);
    }
}
