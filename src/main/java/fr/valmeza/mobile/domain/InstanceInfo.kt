/*
 * Holds an instance's identifier, name, server version and API version, all as plain strings.
 */
package fr.valmeza.mobile.domain

data class InstanceInfo(val instanceId: String, val name: String, val serverVersion: String, val apiVersion: String)
