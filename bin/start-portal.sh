#!/usr/bin/env bash
# Starts the portal in Jetty 9.4 on 127.0.0.1 (port $PORT, default 8080) as the unprivileged user
# `efuser` (as root it goes through bin/as-efuser.sh, which creates the user if missing). Builds the
# webapp if needed, lays out target/efroot (a copy of efroot/ plus the exploded webapp as
# target/efroot/WEBAPP) and keeps the configuration, data and logs in target/ef{conf,data,logs}.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$(id -u)" = 0 ]; then exec bin/as-efuser.sh bin/start-portal.sh "$@"; fi

JETTY_VERSION=9.4.57.v20241219
WAR=target/raldanor-portal-2017.0-SNAPSHOT
RUNNER=target/jetty/jetty-runner-$JETTY_VERSION.jar

# build when the exploded webapp is missing or older than a source
if [ ! -d "$WAR" ] || [ -n "$(find . -path ./target -prune -o -type f -newer "$WAR" \
        \( -name '*.java' -o -name '*.kt' -o -name '*.xml' -o -name '*.properties' \) -print -quit)" ]; then
    mvn -B -q -Dmaven.test.skip=true package
    touch "$WAR"
fi
if [ ! -f "$RUNNER" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.eclipse.jetty:jetty-runner:$JETTY_VERSION -DoutputDirectory=target/jetty
fi

# laid over the tree of the last start, which keeps the plug-ins' state (the personal tokens of
# plugins/eftoken/tokens)
mkdir -p target/efroot
cp -r efroot/. target/efroot/
# the stand-in grid plug-in (the real one and its batch scheduler are not in the repo)
cp -r stubs/plugins/. target/efroot/plugins/
rm -rf target/efroot/WEBAPP
cp -r "$WAR" target/efroot/WEBAPP
mkdir -p target/efconf target/efdata/repository target/eflogs
# the themes plug-in reads the appearance of each plug-in with pages under EF_DATA_ROOT: the
# template for those that have none yet
for pages in target/efroot/plugins/*/WEBAPP; do
    plugin=$(basename "$(dirname "$pages")")
    if [ ! -d "target/efdata/plugins/$plugin/themes" ]; then
        mkdir -p "target/efdata/plugins/$plugin"
        cp -r efroot/plugins/themes/conf/appearance "target/efdata/plugins/$plugin/themes"
    fi
done
# the themes plug-in reads its themes list under EF_CONF_ROOT
if [ ! -d target/efconf/plugins/themes/nice-jump ]; then
    mkdir -p target/efconf/plugins/themes
    cp -r efroot/plugins/themes/conf/nice-jump target/efconf/plugins/themes/
fi
# the config manager reads the server's start time from this PID file; after exec it is the JVM's
mkdir -p target/eflogs/tomcat && echo $$ > target/eflogs/tomcat/catalina.pid

# Hazelcast: Xalan's TransformerFactory lacks the XXE attributes it sets to read its (local) config;
# Jetty: log to the console (its SLF4J logging has no binding here); Java 17 module access: scriptlets
# that build XML through JAXP, and the context listener's preferences timer (as the tests' argLine)
exec java --add-exports java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED \
    --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED \
    --add-opens java.prefs/java.util.prefs=ALL-UNNAMED -DEF_ROOT="$PWD/target/efroot" -DEF_CONF_ROOT="$PWD/target/efconf" \
    -DEF_DATA_ROOT="$PWD/target/efdata" -DEF_LOGDIR="$PWD/target/eflogs" \
    -Def.repository.dir="$PWD/target/efdata/repository" \
    -Dhazelcast.ignoreXxeProtectionFailures=true -Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog \
    -jar "$RUNNER" --host 127.0.0.1 --port "${PORT:-8080}" --path / target/efroot/WEBAPP
