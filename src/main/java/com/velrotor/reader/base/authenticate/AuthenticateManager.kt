/*
 * An empty class that ReaderApplication holds once and receivers share.
 */
package com.velrotor.reader.base.authenticate

class AuthenticateManager
