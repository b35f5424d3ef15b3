package com.baidu;

/**
 * How a LocationClient asks for fixes: Foreground makes one request when it starts; Background
 * also keeps the engine's timers running and requests again whenever the composed signals change.
 */
public enum ScanMode {
    Foreground, Background
}
