package unnamed;

public interface ObjectStore {
    byte[] read(final Object object);
    
    boolean write(final Object object, final byte[] array);
    
    boolean remove(final Object object);
    
    int size();
    
    void clear();
    
    boolean contains(final Object object);
}
