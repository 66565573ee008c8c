package ru.welvatec.config;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Console setup of a Payara domain. parseArguments fills the static fields from options, config
 * files beside the jar, or prompts.
 */
public class Main {
	private static Path asadminPath;

	private static Path domainPath;

	private static Path sourcePath;

	private static String domainName;

	private static String domainSourceName;
	
	private static int domainPort;

	private static Properties mainProperties;

	private static Properties frontProperties;

	private static Properties connectorProperties;

	private static Properties fiasProperties;

	private static boolean isAddPdf = false;

	private static boolean isAskToAddPdf = false;
	
	private static boolean isServiceDomain = false;
	
	private static String domainCertFolderPath = "";

	private static List<String> CONFIF_FILES_NAMES = Arrays.asList("frontConfig.properties",
			"connectorConfig.properties", "fiasConfig.properties");

	private static String WORD_TO_PDF_ENGINE_OPTION = "word-to-pdf.engine";

	private static String LIBRE_OFFICE_HOME_OPTION = "word-to-pdf.libre.office-home";

	private static String LIBRE_PORT_NUMBERS_OPTION = "word-to-pdf.libre.port-numbers";

	private static Map<String, String> systemProperties = new HashMap<>();

	private static void parseArguments(CommandLine cmd) throws Exception {
		// Only a setup value of exactly "s" counts as a service domain at this point. Combined
		// values such as "fs" are marked as service later, so the source-path prompt still runs
		// for them.
		isServiceDomain = cmd.hasOption("setup") && "s".equals(cmd.getOptionValue("setup"));
		String strSourcePath = null;
		if (cmd.hasOption("source")) {
			strSourcePath = cmd.getOptionValue("source");
		} else if (!isServiceDomain) {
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

		// A blank answer means no source folder, so nothing is copied and domainSourceName stays
		// unset.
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
			// Loop until the folder exists and contains a glassfish subfolder.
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

		// A missing or unreadable mainConfig leaves mainProperties null, which triggers manual
		// entry further down.
		if (!isServiceDomain) {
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

		if (mainProperties != null && !StringUtils.isBlank(mainProperties.getProperty("general.domainName", null))) {
			domainName = mainProperties.getProperty("general.domainName");
		} else {
			domainName = interrogate("Введите имя домена: ", "[a-zA-Z0-9]+",
					"Введите корректное имя домена", false);
		}
		// An existing domain is never overwritten. Setup aborts instead.
		if (isDomainExist(strPayaraPath, domainName)) {
			throw new RuntimeException("Ну удалось настроить домен, так по указанному пути '" + strPayaraPath
					+ "' домен '" + domainName + "' уже существует");
		}

		if (mainProperties == null || StringUtils.isBlank(mainProperties.getProperty("general.domainPort", null))) {
			while (true) {
				String strDomainPort = interrogate("Введите порт домена[Нажмите 'Enter' для ввода порта '4848' по умолчанию]: ", "[0-9]+",
						"Введите корректный порт домена", true);
				// Reset on every pass so that an empty answer falls back to 4848 even after a
				// rejected port.
				domainPort = 4848;
				if (StringUtils.isNoneBlank(strDomainPort)) {
					domainPort = Integer.parseInt(strDomainPort);
				}
				// Repeat until the port is not held by a running domain.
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

		domainPath = payaraPath.resolve("glassfish").resolve("domains").resolve(domainName);

		Set<String> configNames = new HashSet<>();
		// Without a setup option, the config files next to the jar decide the roles. If none
		// exist, the user is asked for a single domain type.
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
				for (String configFileName : CONFIF_FILES_NAMES) {
					if (existingConfigFileNames.contains(configFileName)) {
						configNames.add(configFileName);
					}
				}
			}
		} else {
			String setupStr = cmd.getOptionValue("setup");
			// Each letter of the setup value adds one role: a = fias, c = connector, f = front, s
			// = service. Unknown letters are ignored, and repeated letters are harmless because
			// configNames is a Set. For example, "fa" selects the front and fias configs.
			for (int i = 0; i < setupStr.length(); i++) {
				char par = setupStr.charAt(i);
				switch (par) {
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

		// A config that fails to load stays null and is filled in by hand below, unless the role's
		// fields were already set.
		for (String fileName : configNames) {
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
				// The alias becomes the engine value, for example "libre" becomes "libre-office".
				String pdfConverterEngineValue = pdfConverterEngineAlias + "-office";
				systemProperties.put(WORD_TO_PDF_ENGINE_OPTION, pdfConverterEngineValue);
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
					// The pattern accepts digits only, so a single port number is stored.
					String librePorts = interrogate("Порты для запуска LibreOffice: ", "[0-9]+",
							"Введите корректный номер порта", false);
					systemProperties.put(LIBRE_PORT_NUMBERS_OPTION, librePorts);
				}
			}
		}

		// Service domains skip the main settings. For other domains they are asked for only when
		// mainConfig could not be read.
		if (mainProperties == null && !Boolean.TRUE.equals(isServiceDomain) ) {
			mainProperties = new Properties();
			// Proxy settings are requested only when the fias role is selected.
			Boolean isUseProxy = configNames.contains("fiasConfig.properties");
			fillMainPropertiesManually(isUseProxy);
		}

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

		setPasswordFile(cmd);

		// The domain is created only after every value has been gathered, so an abort earlier
		// leaves nothing created.
		createDomain(asadminPath, domainName, domainPort);
	}

	/**
	 * A name is collected only when obtainConfigPath finds the file, because a missing file throws
	 * and is skipped here.
	 */
	private static List<String> obtainConfigFileNames() {
		List<String> ret = new ArrayList<>();
		for (String fileName : CONFIF_FILES_NAMES) {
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

	private static boolean isFileExist(String path) {
		boolean ret = false;
		File file = Paths.get(path).toFile();
		if (file.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Malformed path strings make Paths.get throw. That case is reported as a missing folder
	 * rather than ending setup.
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
	 * Config files are looked up in the folder that holds the running jar or class directory. A
	 * RuntimeException is thrown when no file matches, so callers never get null.
	 */
	private static Path obtainConfigPath(String propertyFileName) {
		File jarFile;
		try {
			jarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		// Files are matched by name suffix, so any file ending in the wanted name counts. When
		// several match, the first one listed wins, and File.listFiles gives no order.
		for (File file : jarFile.getParentFile().listFiles()) {
			if (file.getName().endsWith(propertyFileName)) {
				return file.toPath();
			}
		}
		throw new RuntimeException(
				"Не удалось обнаружить файл с настройками в папке '" + jarFile.getParent() + "'");
	}

}
