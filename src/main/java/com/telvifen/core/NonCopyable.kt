package com.telvifen.core

/**
 * Marks a value that deep copies share instead of copying (see InspectorFactory.copyValue).
 */
interface NonCopyable
