/*
 * Lazily created holder for one JPA EntityManagerFactory built from the persistence unit think and
 * a single EntityManager from it, which every caller of getEntityManager shares; callers lock on
 * that manager around each use.
 */
package sk.meldalia.desktopapp.helperSystems;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class MeldaLiaPersistence {
    private static MeldaLiaPersistence self;
    
    private EntityManagerFactory emf;
    private EntityManager em;
    
    private MeldaLiaPersistence() {
        emf = Persistence.createEntityManagerFactory("think");
        em = emf.createEntityManager();
    }
    
    /**
     * The first call builds the factory and manager; later calls return the same instance.
     */
    public static MeldaLiaPersistence getInstance() throws Exception {
        if (self == null) {
            self = new MeldaLiaPersistence();
        }
        return self;
    }
    
    public EntityManager getEntityManager() {
        return em;
    }
}
