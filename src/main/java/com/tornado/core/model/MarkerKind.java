package com.tornado.core.model;

/**
 * UNKNOWN stands for a kind that a team server sends and this app does not know.
 */
public enum MarkerKind {
    FRIEND,
    ENEMY,
    NOTE,
    UNKNOWN
}
