package com.galsario.fulong.json;

/**
 * The "commands" object of a response envelope. No command is read yet.
 */
public class FulongCommandJson {
}
