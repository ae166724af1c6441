package net.wellenia.part;

/**
 * What a MetroLayout takes its cells from. MetroLayout only keeps it; it asks nothing of it yet.
 */
public interface MetroDataSource {
}
