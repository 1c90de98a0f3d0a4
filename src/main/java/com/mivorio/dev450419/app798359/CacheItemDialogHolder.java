package com.mivorio.dev450419.app798359;

/**
 * Holds the cache item a screen's cache dialog is about. The screens keep a field of this type
 * and clear it; nothing else of it is used yet.
 */
class CacheItemDialogHolder {
}
