/*
 * Parses one XML file into an in-memory DOM tree, then answers any number of XPath queries against
 * that same tree.
 */
package ru.welvatec.config;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Чтение domain.xml по xpath
 */
public class XpathReader {

    /**
     * The parsed tree is set once in the constructor and shared by every query; queries only read
     * it.
     */
    private final Document document;

    private XpathReader(Document document) {
        this.document = document;
    }

    /**
     * Разбор файла в заданной кодировке
     *
     * @param path          - путь до файла
     * @param encoding      - кодировка файла
     * @return              - объект для чтения по xpath
     */
    public static XpathReader createInstance(String path, String encoding) throws Exception {
        // The charset name given here does the decoding, so the parser reads characters, not
        // bytes; an unknown charset name fails before parsing starts. The stream is closed when
        // parsing ends.
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(path)), encoding)) {
            // The default factory is not namespace-aware, so plain element names in XPath
            // expressions match elements of an unprefixed document.
            return new XpathReader(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)));
        }
    }

    /**
     * Узлы по xpath
     *
     * @param expression    - выражение xpath
     * @return              - найденные узлы
     */
    public NodeList obtainNodeList(String expression) {
        try {
            // A new XPath object is made for every call. An expression whose result is not a node
            // set makes evaluate throw.
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, document, XPathConstants.NODESET);
        } catch (Exception e) {
            // Any XPath failure becomes unchecked, and the message carries the failing expression.
            throw new RuntimeException("Ошибка при чтении xpath '" + expression + "'", e);
        }
    }
}
