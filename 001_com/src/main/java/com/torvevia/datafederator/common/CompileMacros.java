package com.torvevia.datafederator.common;

/**
 * This class contains several conditional compile macros.
 * DO NOT ASSIGN TO THEM WITHIN THE CODE!
 */
public class CompileMacros {

    /**
     * Enable profiling
     */
    public static final boolean PROFILING = false;
    
 }
