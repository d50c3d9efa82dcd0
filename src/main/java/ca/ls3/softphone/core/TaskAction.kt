/*
 * Enumerates seven distinct action values; declaration order sets each ordinal.
 */
package ca.ls3.softphone.core

enum class TaskAction { Prioritize, TakeOffToday, TodayFull, GiveTo, Snooze, Edit, Delete }
