/*
 * Abstract PlayItemFactory base that adds no members; subclasses supply all factory behaviour.
 */
package app.player;

public abstract class AbstractPlaybackHost implements PlayItemFactory {

}
