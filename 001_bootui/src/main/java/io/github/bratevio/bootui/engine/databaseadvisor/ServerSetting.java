package io.github.bratevio.bootui.engine.databaseadvisor;

/**
 * One server setting and its reported value.
 *
 * @param name the setting name exactly as the server reports it
 * @param value the setting's value as reported by the server, or `null` when the server
 *     reported none
 * @param unit the unit the value is reported in (sizes, durations); `null` for unitless
 *     settings
 */
record ServerSetting(String name, String value, String unit) {
}
