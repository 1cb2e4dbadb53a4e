/*
 * Abstract subclass of HashAvatarGenerator that adds no members of its own.
 */
package com.velroto.android.wavatar;

public abstract class Md5AvatarGenerator extends HashAvatarGenerator {

}
