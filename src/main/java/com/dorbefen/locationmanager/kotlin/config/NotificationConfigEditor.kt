/*
 * Sets notification options on an Editor that the caller supplies, one property per field under
 * editor.app().notification(), and never commits; the caller commits after the assignments. Every
 * getter throws, so only plain assignment works: a compound form such as importance += 1 reads the
 * property first and fails. The fields match what NotificationConfig reads back, with priority
 * written as priority.value.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only access to the notification options of an [Editor].
 * Reading any property throws [UnsupportedOperationException].
 */
class NotificationConfigEditor(@JvmField val editor: Editor)
{
    /**
     * Takes a read-only List, so any List implementation can be passed.
     */
    var actions: List<String>
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setActions(value)
    var allowTap: Boolean
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setAllowTap(value)
    var channelDescription: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setChannelDescription(value)
    var channelId: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setChannelId(value)
    var channelName: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setChannelName(value)
    var color: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setColor(value)
    var importance: Int
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setImportance(value)
    var largeIcon: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setLargeIcon(value)
    var layout: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setLayout(value)
    /**
     * This is the only property here that converts its input: the enum is written as value.value,
     * which NotificationConfig.getPriority maps back with NotificationPriority.fromValue.
     */
    var priority: NotificationPriority
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setPriority(value.value)
    var smallIcon: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setSmallIcon(value)
    var sticky: Boolean
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setSticky(value)
    /**
     * Accepts a read-only Map, although NotificationConfig.getStrings returns the field typed as
     * MutableMap.
     */
    var strings: Map<String, String>
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setStrings(value)
    /**
     * Typed as a non-null String, while NotificationConfig.getTapActivity still guards against a
     * null stored value with an empty-string default.
     */
    var tapActivity: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setTapActivity(value)
    var text: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setText(value)
    var title: String
        get() = throw UnsupportedOperationException()
        set(value) = editor.app().notification().setTitle(value)
}
