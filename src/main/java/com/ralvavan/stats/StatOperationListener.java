/*
 * Callback interface through which a StatsController reports each reader action it is given. Each
 * method gets the controller and the full stats info, plus the details that action carries, such
 * as the page name or the duration and ratio of played media.
 */
package com.ralvavan.stats;

/**
 * Told by a {@link StatsController} of the reader events it is given, whether or not they are sent.
 */
public interface StatOperationListener
{
    
    void isAtPage(StatsController controller, String statsInfo, String fullStatsInfo, String pageName);
    
    void isAtSubPage(StatsController controller, String fullStatsInfo);
    
    void selectLink(StatsController controller, String statsInfo, String fullStatsInfo);
    
    void watchVideo(StatsController controller, String statsInfo, long dur, double rat, String fullStatsInfo);
    
    void listenPodcast(StatsController controller, String statsInfo, long dur, double rat, String fullStatsInfo);
    
    void triggerAction(StatsController controller, StatEventType type, String fullStatsInfo);
    
}
