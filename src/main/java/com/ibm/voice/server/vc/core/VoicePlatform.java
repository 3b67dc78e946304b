package com.ibm.voice.server.vc.core;

/**
 * Marks a platform that runs VoiceXML dialogs for the interpreter's services.
 */
interface VoicePlatform {
}
