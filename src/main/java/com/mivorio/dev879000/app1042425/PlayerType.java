/*
 * Kinds of player; the streaming one is the only kind.
 */
package com.mivorio.dev879000.app1042425;

public enum PlayerType {
    STREAM
}
