/*
 * Event kinds for remote log entries; LogSender sends the constant's name as the op parameter.
 */
package com.pelvilio.drm.util;

enum LogEventType {

    LOG_APP_OPEN_PDF,
    LOG_APP_OPEN_DIGITAL_BOOK,
    LOG_APP_UNZIP,
    LOG_APP_ENCRYPT_PDF,
    LOG_APP_SYNCHRONIZE,
    LOG_APP_ERROR_JAVASCRIPT,
    LOG_APP_ERROR_ONLINE_FILE_NOT_FOUND,
    LOG_APP_ERROR_LOGIN,
    LOG_APP_FILES,
    LOG_APP_GENERAL
}
