package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.strategy.ServiceExecuteException;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Interface for listing and getting spooler.
 */
public interface SpoolerRepository {

    /**
     * Interface fields are implicitly public, static and final, so every implementation and caller
     * shares this one name. The string is used as the attribute key, so changing it breaks any
     * code that stores or reads the attribute under the old text.
     */
    static final String ON_SPOOLER_REMOVAL_REQ_ATTR = "IS_ON_SPOOLER_REMOVAL";

    /**
     * Initialize the repository.
     */
    public void init();

    /**
     * Shuts the repository down.
     */
    public void shutdown();

    /**
     * Creates a spooler for the specified user with the specified info.
     *
     * @param info the spooler info
     * @param user the user for which creates the spooler
     * @return the created spooler or null.
     */
    public Spooler create(SpoolerInfo info, User user);

    /**
     * Updates the attributes of the specified spooler. None exception is thrown
     * if this operation fails.
     *
     * @param s the spooler
     */
    public void update(Spooler s);

    /**
     * Deletes the specified spooler.
     *
     * @param s the spooler to delete
     * @return true if the spooler has been successfully deleted, false otherwise
     * @throws ServiceExecuteException if the deletion fails
     */
    public boolean delete(Spooler s) throws ServiceExecuteException;

    /**
     * Deletes the specified spooler.
     *
     * @param s the spooler to delete
     * @param force the force flag
     * @return true if the spooler has been successfully deleted, false otherwise
     * @throws ServiceExecuteException if the deletion fails
     */
    public boolean delete(Spooler s, boolean force) throws ServiceExecuteException;

    /**
     * 
     * @param id the spooler id
     * @return the specified spooler or null.
     */
    public Spooler getSpooler(String id);

    /**
     *
     * @param user the user
     * @return the list of spooler for the specified user.
     */
    public List<Spooler> getSpoolers(User user);

    /**
     *
     * @return the set of all spooler objects
     */
    public Set<Spooler> getAllSpoolers();

    /**
     *
     * @param user the user
     * @param context the context
     * @return a list of spoolers of the user matching the query
     */
    public List<Spooler> querySpoolers(User user, String context)
            throws InvalidQueryException;

    /**
     *
     * @param user the user
     * @param context the context
     * @param prefix the prefix
     * @return a list of spoolers of the user matching the query
     */
    public List<Spooler> querySpoolers(User user, String context,
            String prefix) throws InvalidQueryException;

    /**
     *
     * @param context the context
     * @return a list of spoolers matching the query
     */
    public List<Spooler> querySpoolers(String context)
            throws InvalidQueryException;

    /**
     *
     * @param context the context
     * @param prefix the prefix
     * @return a list of spoolers matching the query
     */
    public List<Spooler> querySpoolers(String context,
            String prefix) throws InvalidQueryException;

    /**
     *
     * @param predicate the filter
     * @return a list of all spoolers matching the filter
     */
    public default List<Spooler> querySpoolers(Predicate<Spooler> predicate) {
        return getAllSpoolers().stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     *
     * @param user the user
     * @param predicate the filter
     * @return a list of the spoolers the user owns or is a guest of, matching the filter
     */
    public default List<Spooler> querySpoolers(User user, Predicate<Spooler> predicate) {
        return getAllSpoolers().stream()
                .filter(spooler -> spooler.belongsTo(user) || spooler.hasGuest(user.getUsername()))
                .filter(predicate)
                .collect(Collectors.toList());
    }
}
