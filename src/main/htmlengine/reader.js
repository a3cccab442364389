/*
 * The reflow engine. The app talks to it through AF.reader.execute:
 *   loadIssue(issueFilePath, templateFolderPath, targetId)  shows the issue's article targetId
 *                                                           (the first one without it)
 *   exitReader()                                            leaves the reader
 * and it talks to the app through the bridge Android.handleReaderNotificationJSON, with a JSON
 * array: ["ready"] once it can load an issue, ["loaded"] once the issue is shown,
 * ["currentArticleId", id] for each article shown, ["exit"] to leave, and
 * ["share", service, "", json{subject, body, url, image}] to share the article shown.
 *
 * The issue file: {"sections": [{"articles": [{"id": …, "texts": {"title": …, "body": …}}]}]};
 * a template folder may hold an article.css for the articles.
 */
var AF = AF || {};

AF.reader = (function () {
    var articles = [];
    var current = -1;

    function notify(notification) {
        if (window.Android) {
            Android.handleReaderNotificationJSON(JSON.stringify(notification));
        }
    }

    function show(index) {
        if (index < 0 || index >= articles.length) {
            return;
        }
        current = index;
        var article = articles[index];
        var texts = article.texts || {};
        var view = document.getElementById("article");
        view.innerHTML = "";
        var title = document.createElement("h1");
        title.innerHTML = texts.title || "";
        view.appendChild(title);
        var body = document.createElement("div");
        body.innerHTML = texts.body || "";
        view.appendChild(body);
        window.scrollTo(0, 0);
        notify(["currentArticleId", String(article.id)]);
    }

    function indexOf(id) {
        for (var i = 0; i < articles.length; i++) {
            if (String(articles[i].id) === id) {
                return i;
            }
        }
        return -1;
    }

    function loadIssue(issueFilePath, templateFolderPath, targetId) {
        if (templateFolderPath && templateFolderPath !== "null") {
            var style = document.createElement("link");
            style.rel = "stylesheet";
            style.href = "file://" + templateFolderPath + "/article.css";
            document.head.appendChild(style);
        }
        var request = new XMLHttpRequest();
        request.open("GET", "file://" + issueFilePath, false);
        request.send();
        var issue = JSON.parse(request.responseText);
        articles = [];
        var sections = issue.sections || [];
        for (var s = 0; s < sections.length; s++) {
            articles = articles.concat(sections[s].articles || []);
        }
        show(Math.max(0, indexOf(targetId)));
        notify(["loaded"]);
    }

    function share(service) {
        var article = articles[current];
        if (!article) {
            return;
        }
        var texts = article.texts || {};
        notify(["share", service, "", JSON.stringify({
            subject: texts.title || "",
            body: texts.body || "",
            url: texts.url || "",
            image: texts.image || ""
        })]);
    }

    var commands = {
        loadIssue: loadIssue,
        exitReader: function () {
            notify(["exit"]);
        }
    };

    window.addEventListener("load", function () {
        document.getElementById("exit").onclick = commands.exitReader;
        document.getElementById("previous").onclick = function () { show(current - 1); };
        document.getElementById("next").onclick = function () { show(current + 1); };
        document.getElementById("share").onclick = function () { share("mail"); };
        notify(["ready"]);
    });

    return {
        execute: function (command) {
            return commands[command].apply(null, Array.prototype.slice.call(arguments, 1));
        }
    };
})();
