/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package ru.cylelin.vkstories;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
