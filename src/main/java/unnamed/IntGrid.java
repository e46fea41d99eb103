package unnamed;

/**
 * Samples are int arrays. convert maps outside coordinates into the grid's own.
 */
public interface IntGrid {

    /**
     * genera una muestra de datos en las coordenadas dadas
     * @param i coordenada en x
     * @param j coordenada en z
     */
    public int[] sample(int i, int j);
    
    /**
     * convierte coordenadas en coordenadas que este cuadriculo puede entender
     * @param coords
     */
    public abstract int[] convert( int[] coords);
}
