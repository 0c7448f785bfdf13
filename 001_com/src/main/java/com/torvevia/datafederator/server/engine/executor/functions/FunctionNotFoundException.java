package com.torvevia.datafederator.server.engine.executor.functions;

/**
 * Exception which should be raised whenever function was not found
 */
public class FunctionNotFoundException extends Exception {
}
