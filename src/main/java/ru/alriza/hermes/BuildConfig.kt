package ru.alriza.hermes

// What Gradle would generate for this app.
object BuildConfig {
    const val APPLICATION_ID = "ru.alriza.hermes"
}
