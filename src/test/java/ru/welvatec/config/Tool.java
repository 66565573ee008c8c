/*
 * Test harness that copies the built jar into a fresh run folder, writes that run's config files
 * and admin password file beside it, and starts it as a child java process. run types each answer
 * only after its prompt appears in the merged output, then stores output and exit code for
 * assertDone or assertRefused. Static helpers call Payara's asadmin, remove domains, and read
 * domain.xml back through XpathReader for XPath checks.
 */
package ru.welvatec.config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.w3c.dom.NodeList;

/**
 * Runs the built jar as a user does: copied into its own folder with that run's config files
 * beside it, each answer typed only after its prompt has been printed.
 */
class Tool {

    /**
     * The build must pass the jar and payara system properties; without them Paths.get gets null
     * and the class cannot load.
     */
    static final Path JAR = Paths.get(System.getProperty("jar"));
    static final Path PAYARA = Paths.get(System.getProperty("payara")).toAbsolutePath();
    static final Path DOMAINS = PAYARA.resolve("glassfish").resolve("domains");
    static final String PASSWORD = "adminadmin1";

    /**
     * The jar runs with this folder as its working directory, so config files written here are the
     * ones it finds.
     */
    final Path dir;
    final Path passwordFile;
    String output = "";
    /** Text of the output at which the run is stopped, as by Ctrl+C. */
    String stopAt;
    int exitCode;

    /**
     * configFiles are name and content pairs; a trailing name without content is skipped by the
     * loop bound. For example, Tool(temp, "mainConfig.properties", text) writes one file.
     */
    Tool(Path root, String... configFiles) throws Exception {
        dir = Files.createTempDirectory(root, "run");
        Files.copy(JAR, dir.resolve("domain-config.jar"));
        // Given to the child as java.io.tmpdir, so tests can check that a run leaves no temporary
        // files.
        Files.createDirectories(dir.resolve("tmp"));
        // The same password serves as admin and alias password, matching the PASSWORD typed at
        // prompts.
        passwordFile = write("pw.txt", "AS_ADMIN_PASSWORD=" + PASSWORD + "\nAS_ADMIN_ALIASPASSWORD=" + PASSWORD + "\n");
        for (int i = 0; i + 1 < configFiles.length; i += 2) {
            write(configFiles[i], configFiles[i + 1]);
        }
    }

    Path write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs the jar; answers holds pairs of a prompt's text and the line typed at it. A line after
     * an empty prompt is typed at once.
     */
    Tool run(List<String> args, String... answers) throws Exception {
        // The UTF-8 flags and LC_ALL make the child print Cyrillic prompts as UTF-8, which the
        // reader thread decodes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8",
                "-Djava.io.tmpdir=" + dir.resolve("tmp"), "-jar", "domain-config.jar"));
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("LC_ALL", "C.UTF-8");
        Process process = builder.start();
        // A StringBuffer, because the reader thread appends while this thread searches it.
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.append(buffer, 0, n);
                }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // One five-minute deadline covers every prompt wait, the stop wait and the final wait
        // together.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        OutputStream in = process.getOutputStream();
        // Each prompt is searched only after the end of the previous match, so a repeated question
        // must be printed again. An empty prompt matches at from at once: answers "", "3" type 3
        // without waiting.
        int from = 0;
        for (int i = 0; i + 1 < answers.length; i += 2) {
            int at;
            while ((at = out.indexOf(answers[i], from)) < 0) {
                // A process that ended or ran out of time before printing the prompt fails the
                // test with the output so far.
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw new AssertionError("No prompt '" + answers[i] + "' in:\n" + out);
                }
                Thread.sleep(50);
            }
            from = at + answers[i].length();
            in.write((answers[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }
        // the console input ends with the last answer
        in.close();
        // When stopAt is set, the run waits for that text, the process end or the deadline,
        // whichever comes first.
        while (stopAt != null && out.indexOf(stopAt) < 0 && process.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        if (stopAt != null) {
            // destroy asks for normal termination, like Ctrl+C, so the child's shutdown handling
            // can run.
            process.destroy();
        }
        // The remaining time can be zero or negative, in which case waitFor returns at once.
        if (!process.waitFor(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
        }
        reader.join(10000);
        output = out.toString();
        // -1 marks a process still alive after the forced kill was requested.
        exitCode = process.isAlive() ? -1 : process.exitValue();
        return this;
    }

    Tool assertDone() {
        // Success needs both a zero exit and the completion message.
        if (exitCode != 0 || !output.contains("Настройка домена завершена")) {
            throw new AssertionError("Run failed with " + exitCode + ":\n" + output);
        }
        return this;
    }

    Tool assertRefused(String message) {
        // A refusal needs a non-zero exit and the message, and 'Создание домена' must not appear,
        // so the run stopped before domain creation began.
        if (exitCode == 0 || !output.contains(message) || output.contains("Создание домена")) {
            throw new AssertionError("Expected refusal '" + message + "', got " + exitCode + ":\n" + output);
        }
        return this;
    }

    static String asadmin(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(PAYARA.resolve("bin").resolve("asadmin").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String result = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return result;
    }

    static void removeDomain(String name) throws Exception {
        if (Files.exists(DOMAINS.resolve(name))) {
            // The domain is killed first so delete-domain finds it stopped.
            asadmin("stop-domain", "--kill", name);
            asadmin("delete-domain", name);
        }
    }

    /** Reads a new domain's config/domain.xml back. */
    static Xml domainXml(String domainName) throws Exception {
        return new Xml(DOMAINS.resolve(domainName).resolve("config").resolve("domain.xml").toString());
    }

    static class Xml {
        final XpathReader reader;

        Xml(String path) throws Exception {
            reader = XpathReader.createInstance(path, "UTF-8");
        }

        /** Value of the first node found, or null. */
        String value(String xpath) {
            // getNodeValue gives text only for attribute and text nodes and null for elements, so
            // the expressions end in an attribute.
            NodeList nodes = reader.obtainNodeList(xpath);
            return nodes.getLength() == 0 ? null : nodes.item(0).getNodeValue();
        }

        int count(String xpath) {
            return reader.obtainNodeList(xpath).getLength();
        }

        /**
         * Only the server-config JVM options are read, in document order.
         */
        List<String> jvmOptions() {
            NodeList nodes = reader.obtainNodeList(
                    "/domain/configs/config[@name='server-config']/java-config/jvm-options/text()");
            List<String> ret = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                ret.add(nodes.item(i).getNodeValue());
            }
            return ret;
        }
    }
}
