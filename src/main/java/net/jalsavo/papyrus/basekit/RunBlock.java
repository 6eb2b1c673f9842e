package net.jalsavo.papyrus.basekit;

/**
 * A block of code run later with the result of an operation (null when there is none).
 */
public interface RunBlock {
    void run(Object result);
}
