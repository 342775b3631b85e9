package com.jalriro.download.enums;

/**
 * Kind of a new task: a live FLV stream, or left to automatic detection.
 */
public enum TaskType {
    FLV_Live,
    Automatic
}
