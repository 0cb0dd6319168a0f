/*
 * Declares an empty utility class with no fields or methods.
 */
package com.obterel.vk6000.NetworkModule;

public class HttpUtils
{
}
