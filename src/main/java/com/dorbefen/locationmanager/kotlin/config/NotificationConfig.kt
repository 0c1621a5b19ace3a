/*
 * Gives read-only access to the notification options under app().notification() of the shared
 * TSConfig. There are no setters here; changes go through NotificationConfigEditor on an Editor.
 * Every getter calls TSConfig.getInstance again and reads one field, so results follow the latest
 * committed config. Most getters return the stored field as it is, but priority is mapped to an
 * enum and a null tap activity becomes an empty string.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.state.NotificationState

/**
 * Provides read access to [NotificationState]
 */
class NotificationConfig(@JvmField val context: Context) {

    fun getConfig() : TSConfig {
        return TSConfig.getInstance(context)
    }

    fun getNotificationState() : NotificationState {
        return TSConfig.getInstance(context).app().notification()
    }

    fun getActions() : List<String> {
        return TSConfig.getInstance(context).app().notification().actions
    }

    fun getAllowTap() : Boolean {
        return TSConfig.getInstance(context).app().notification().allowTap
    }

    fun getChannelDescription(): String {
        return TSConfig.getInstance(context).app().notification().channelDescription
    }

    fun getChannelId(): String {
        return TSConfig.getInstance(context).app().notification().channelId
    }

    fun getChannelName(): String {
        return TSConfig.getInstance(context).app().notification().channelName
    }

    fun getColor(): String {
        return TSConfig.getInstance(context).app().notification().color
    }

    fun getImportance() : Int {
        return TSConfig.getInstance(context).app().notification().importance
    }

    fun getLargeIcon(): String {
        return TSConfig.getInstance(context).app().notification().largeIcon
    }

    fun getLayout(): String {
        return TSConfig.getInstance(context).app().notification().layout
    }

    fun getPriority(): NotificationPriority {
        // The stored priority is a raw value that NotificationPriority.fromValue turns into the
        // enum. This mirrors NotificationConfigEditor.priority, which writes value.value.
        return NotificationPriority.fromValue(TSConfig.getInstance(context).app().notification().priority)
    }

    fun getSmallIcon(): String {
        return TSConfig.getInstance(context).app().notification().smallIcon
    }

    fun getSticky() : Boolean {
        return TSConfig.getInstance(context).app().notification().sticky
    }

    fun getStrings() : MutableMap<String, String> {
        return TSConfig.getInstance(context).app().notification().strings
    }

    fun getTapActivity(): String {
        // The Elvis operator turns a null tapActivity into an empty string, so callers always get
        // a non-null String, even when the stored field is null.
        return TSConfig.getInstance(context).app().notification().tapActivity ?: ""
    }

    fun getText(): String {
        return TSConfig.getInstance(context).app().notification().text
    }

    fun getTitle(): String {
        return TSConfig.getInstance(context).app().notification().title
    }
}
