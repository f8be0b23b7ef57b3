package com.jc.detong;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
