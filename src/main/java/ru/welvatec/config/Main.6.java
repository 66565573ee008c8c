package ru.welvatec.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

/****************************************************************************/
/** Обертка Main application */
public class Main {

  /** Путь до корневой папки домена */
  private static Path domainPath;

  /** Файл настроек основного модуля приложения */
  private static Properties mainProperties;

  /** Файл настроек приложения 'фронт' */
  private static Properties frontProperties;

  /** Файл настроек коннектора */
  private static Properties connectorProperties;

  /** Файл настроек модуля Фиас */
  private static Properties fiasProperties;

  /** имена connection pools */
  private static Set<String> connectionPoolsNames = new HashSet<> ();

  /**************************************************************************/
  /** Взять номер порта административной консоли */
  private static int obtainDomainPort (Path configPath) throws Exception {
    final String domainXml = new String (Files.readAllBytes (configPath.resolve ("domain.xml")), StandardCharsets.UTF_8);
    // This matches only the opening admin-listener tag. The port is then searched inside that tag
    // alone, so ports of other listeners are never picked up.
    final Pattern patternLine = Pattern.compile ("<network-listener[^>]*name=\"admin-listener\"[^>]*>");
    final Matcher matcherLine = patternLine.matcher (domainXml);
    // нашли строку
    if (matcherLine.find ()) {
      final String line = matcherLine.group ();
      final Pattern patternPort = Pattern.compile ("port=\"(\\d+)\"");
      final Matcher matcherPort = patternPort.matcher (line);
      // нашли порт в строке
      if (matcherPort.find ()) {
        // A digit run too long for int throws NumberFormatException instead of falling back.
        return Integer.parseInt (matcherPort.group (1));
      }
    }
    // This is used when domain.xml has no admin-listener tag or that tag has no port attribute.
    return 4848;
  }

  /**************************************************************************/
  /** Добавить ejb-container */
  private static void addEjbContainer () throws Exception{
    final Path configPath = domainPath.resolve ("config");
    final Path domainXmlPath = configPath.resolve ("domain.xml");
    String domainXml = new String (Files.readAllBytes (domainXmlPath), StandardCharsets.UTF_8);
    final int indexOfEjbContainer = domainXml.indexOf ("<ejb-container>");
    final int indexOfDefaultConfig = domainXml.indexOf ("<config name=\"default-config\">");
    final String serverConfigTag = "<config name=\"server-config\">";
    final int indexOfServerConfig = domainXml.indexOf (serverConfigTag);
    // Если его еще не добавили в server-config, то добавим
    if (indexOfEjbContainer < 0 || indexOfEjbContainer > indexOfDefaultConfig) {
      // The insertion point is right after the server-config opening tag, so the new element
      // becomes its first child.
      int ind = indexOfServerConfig + serverConfigTag.length ();
      domainXml = domainXml.substring (0, ind) + "<ejb-container></ejb-container>" + domainXml.substring (ind);
      Files.write (domainXmlPath, domainXml.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**************************************************************************/
  /** Копирование файла */
  private static void copyFile (Path sourceDirPath, Path targetDirPath, String fileName) throws Exception {
    final Path sourcePath = sourceDirPath.resolve (fileName);
    // A missing source file is skipped without any message.
    if (Files.exists (sourcePath)) {
      // Only the last name element is kept, so fileName "a/b.txt" lands as targetDir/b.txt.
      final Path targetPath = targetDirPath.resolve (sourcePath.getFileName ());
      // Files.copy without options throws FileAlreadyExistsException when the target exists, so
      // the old file is removed first.
      if (Files.exists (targetPath)) {
        Files.delete (targetPath);
      }
      Files.copy (sourcePath, targetPath);
    }
  }

  /**************************************************************************/
  /** Построить строку с параметрами */
  private static String buildPropertiesString (Map<String, String> props) {
    final List<String> propsList = new ArrayList<>();
    props.forEach ((propName, propValue) -> {propsList.add (propName + "=" + propValue);});
    // For example, {host=x, port=1} gives "host=x:port=1". Pair order follows the map's iteration
    // order, nothing is escaped, and an empty map gives "".
    return StringUtils.join (propsList, ":");
  }

  /**************************************************************************/
  /** Заполнить настройки общих свойств вручную */
  private static void fillMainPropertiesManually (final Boolean isUseProxy) {
    System.out.println ("<<Общие настройки>>\r\n");
    fillProperty (mainProperties, "general.xmx", "Объем оперативной памяти в мегабайтах", "[0-9]+", "Должен содержать количество в мегабайтах", false, null);
    fillProperty (mainProperties, "general.processors", "Количество ядер", "[0-9]+", "Должен содержать количество ядер", false, null);
    // null is treated like false, so no proxy questions are asked.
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
    System.out.println ("<<Настройки домена для приложения 'фронт'>>\r\n");
    fillConnectionPoolsManually (frontProperties, true);
    final List<String> resourceNames = Arrays.asList ("pbMainBase", "pbMainBaseDeletedDocuments", "pbMainBaseExtData", "pbMainBaseMultimedia", "pbLogBase", "searchAppBase", "pbAmlExchangeIn", "pbAmlExchangeOut");
    fillJdbcResourcesManually (frontProperties, resourceNames);
    final List<String> authenticationTypes = Arrays.asList ("jdbc", "ldap");
    final List<String> authenticationTypeMasks = new ArrayList<> ();
    for (final String authenticationType : authenticationTypes) {
      authenticationTypeMasks.add ("(" + authenticationType+ ")");
    }
    // For example, "(jdbc)|(ldap)". The same mask serves authorization, so each answer must be
    // exactly one of these words.
    final String authenticationTypeMask = StringUtils.join (authenticationTypeMasks, "|");
    fillProperty (frontProperties, "authentication.type", "Тип аутентификации(" + StringUtils.join (authenticationTypes, ", ") + ")", authenticationTypeMask, "Доступные типы аутентификации: " + StringUtils.join (authenticationTypes, ", "), false, null);
    fillProperty (frontProperties, "authorization.type", "Тип авторизации(" + StringUtils.join (authenticationTypes, ", ") + ")", authenticationTypeMask, "Доступные типы авторизации: " + StringUtils.join (authenticationTypes, ", "), false, null);
  }

  /**************************************************************************/
  /** Заполнить настройки приложения "Коннектор" */
  private static void fillConnectorPropertiesManually () {
    System.out.println ("<<Настройки подключения к базам коннектора>>");
    fillOneConnectionPool (connectorProperties, "smev");
    final List<String> resourceNames = Arrays.asList ("pbJSmev");
    fillJdbcResourcesManually (connectorProperties, resourceNames);
    do {
      fillProperty (connectorProperties, "general.path.config", "Путь до папки с конфигурационным файлом .config для копирования", null, "Введите действительный путь до папки конфигурации", false, "");
      final String configPath = connectorProperties.getProperty("general.path.config", null);
      final String normalizedConfigPath = normalizePath(configPath);
      // The path is stored back before the check, so the property holds the normalized form
      // however the check ends.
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
    System.out.println ("<<Настройки подключения к базам ФИАС>>");
    fillOneConnectionPool (fiasProperties, "fias");
    final List<String> resourceNames = Arrays.asList ("pbMainBaseFias");
    fillJdbcResourcesManually (fiasProperties, resourceNames);
  }

  /**************************************************************************/
  /** Заполнить настройки пулов вручную */
  private static void fillConnectionPoolsManually (Properties properties, final Boolean requestContinue) {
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
    // At least one pool name must be collected beforehand; otherwise this fails before any prompt.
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
        // For example, pools a and b give "(a)|(b)". Because a HashSet is iterated, the choices
        // are listed in no fixed order.
        connectionPoolMask = StringUtils.join (connectionPoolMasks, "|");
      }
      for (final String resourceName : resourceNames) {
        // With a single pool, every resource is bound to it without asking.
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
    String ret = StandardCharsets.UTF_8.name();
    // Any other default charset, for example windows-1251, makes console input be read as cp866.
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
    String ret = null;
    // The loop exits only with a non-blank answer matching regExp. When isNullable is true, it can
    // also exit with a blank line, which is returned as it is ("" or spaces), not as null.
    // isNullable is unboxed, so it must not be null.
    while (StringUtils.isBlank (ret)) {
      System.out.print (question);
      final Scanner scanner = new Scanner(System.in, obtainCharsetName ());
      if (!scanner.hasNextLine()) {
        System.out.println("\r\n" + errDesc + "\r\n");
      } else {
        ret = scanner.nextLine();
        if (!StringUtils.isBlank (ret)) {
          if (StringUtils.isNotBlank (regExp)) {
            final Pattern pattern = Pattern.compile(regExp);
            final Matcher matcher = pattern.matcher(ret);
            // matches() requires the whole line to match, and input is not trimmed, so " y" fails
            // "(y)|(n)".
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

}
