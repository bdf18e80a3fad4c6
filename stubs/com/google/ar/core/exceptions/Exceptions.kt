/*
 * Stand-in for ARCore's availability exceptions (com.google.ar.core.exceptions); ARCore is a
 * device service that no registry here serves. The stand-in device never throws them.
 */
package com.google.ar.core.exceptions

/**
 * These extend Exception directly, where ARCore's share the parent UnavailableException.
 */
class UnavailableApkTooOldException : Exception()
class UnavailableArcoreNotInstalledException : Exception()
class UnavailableDeviceNotCompatibleException : Exception()
class UnavailableSdkTooOldException : Exception()
class UnavailableUserDeclinedInstallationException : Exception()
