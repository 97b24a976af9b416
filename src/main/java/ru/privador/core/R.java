package ru.privador.core;

/**
 * Stub R class.
 */
public final class R {
  private R() {}
}
