/*
 * An unchecked exception that carries only a message, so code can throw it without declaring it;
 * it holds no state of its own.
 */
package ru.welvatec.config;

/**
 * Ошибка в папке с конфигурационным файлом коннектора: путь пуст, не является папкой, в нём нет
 * файла .config или их несколько. Настройка по вопросам запрашивает папку заново.
 */
public class ConfigConnectorException extends RuntimeException {

    public ConfigConnectorException(String message) {
        super(message);
    }
}
