package com.cyteto.helios.api;

/**
 * Exception signalling that the caller does not want processing to continue.
 */
public class StopProgressException extends Exception {
}
