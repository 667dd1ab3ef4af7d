/*
 * Stand-in for the Firebase Realtime Database (a server, not served here): a working in-memory
 * tree, one per application. setValue stores an object by its getters; a value listener gets the
 * snapshot at its path at once and after every change below or above it, posted to the main
 * thread; a single-value listener gets it once. A snapshot's value prints as JSON: an object, or
 * an array when every key is an index.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    private val root = JSONObject()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val main = Handler(Looper.getMainLooper())

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    @Synchronized
    internal fun set(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1))
            node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
        node.put(path.last(), toJson(value))
        listeners.filter { (at, _) -> at.zip(path).all { it.first == it.second } }
            .forEach { (at, listener) -> post(at, listener) }
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        post(path, listener)
    }

    internal fun post(path: List<String>, listener: ValueEventListener) {
        main.post { listener.onDataChange(snapshot(path)) }
    }

    @Synchronized
    private fun snapshot(path: List<String>) =
        DataSnapshot(path.fold(JSONObject(root.toString()) as Any?) { node, key -> (node as? JSONObject)?.opt(key) })

    private fun toJson(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        else -> JSONObject().also { obj ->
            value.javaClass.methods
                .filter { it.name.startsWith("get") && it.name != "getClass" && it.parameterTypes.isEmpty() }
                .forEach { obj.put(it.name.substring(3).decapitalize(), toJson(it.invoke(value))) }
        }
    }

    companion object {
        private var instance: FirebaseDatabase? = null
        private var app: Any? = null

        /** A new Application (a new process, or a new test in the host) starts with an empty tree. */
        @Synchronized
        fun getInstance(): FirebaseDatabase {
            val current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            if (instance == null || app !== current) {
                instance = FirebaseDatabase()
                app = current
            }
            return instance!!
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/'))

    fun setValue(value: Any?) = db.set(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(path, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.post(path, listener)
}

class DataSnapshot internal constructor(private val node: Any?) {
    fun child(path: String): DataSnapshot =
        DataSnapshot(path.split('/').fold(node) { at, key -> (at as? JSONObject)?.opt(key) })

    val value: Any?
        get() {
            val obj = node as? JSONObject ?: return node
            val keys = obj.keys().asSequence().map { it.toString() }.toList()
            if (keys.isEmpty() || keys.any { it.toIntOrNull() == null }) return obj
            return JSONArray().also { array -> keys.forEach { array.put(it.toInt(), obj.get(it)) } }
        }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)
