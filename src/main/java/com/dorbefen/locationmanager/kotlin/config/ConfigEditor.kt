/*
 * Groups the per-section write-only editors around one shared Editor, so assignments made in
 * different sections inside Config.edit all land in the same pending edit and commit together.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class ConfigEditor internal constructor(private val editor: Editor) {

    val http                = HttpConfigEditor(editor)
    val geolocation         = GeolocationConfigEditor(editor)
    val activity            = ActivityConfigEditor(editor)
    val persistence         = PersistenceConfigEditor(editor)

    val app                 = AppConfigEditor(editor)
    val logger              = LoggerConfigEditor(editor)
    val authorization       = AuthorizationConfigEditor(editor)
}
