/*
 * Receives each quiz report as a map, one learning record per call; TincanStatementSender, for
 * one, turns it into a record-store post.
 */
package com.ralvavan.utils.web.server;

import java.util.Map;

/**
 * Takes the quizzes' reports: each request is one learning record, a map of the
 * EDUCATION_DATAMAP_* keys (record store endpoint and credentials, actor, verb, object, result).
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

    void onRequestReceived(Map<String, Object> request);
}
