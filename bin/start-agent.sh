#!/usr/bin/env bash
# Starts the remote agent (com.raldanor.agent.AgentServer) as the unprivileged user `efuser` (as root
# it goes through bin/as-efuser.sh, which creates the user if missing). Builds the webapp if needed,
# lays out the agent's EF_ROOT (a copy of efroot/ with the application jar in agent/, where
# AgentServer looks for it) and runs the agent with conf/agent.conf, conf/log.agent.xconf and the
# policy conf/agent.policy. EF_ROOT, EF_CONF_ROOT, EF_DATA_ROOT and EF_LOGDIR may be given in the
# environment (defaults: target/agentroot, target/agentconf, target/efdata, target/agentlogs);
# EF_AGENT_LIBS, when given, is the class path of the libraries (else the webapp's WEB-INF/lib and
# the servlet API that the build copies to target/agent-lib).
# The arguments are JVM options: system properties override agent.conf (-Def.agent.port=1199).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$(id -u)" = 0 ]; then exec bin/as-efuser.sh bin/start-agent.sh "$@"; fi

WAR=target/raldanor-portal-2017.0-SNAPSHOT

if [ -z "${EF_AGENT_LIBS:-}" ]; then
    # build when the exploded webapp is missing or older than a source
    if [ ! -d "$WAR" ] || [ ! -d target/agent-lib ] || [ -n "$(find . -path ./target -prune -o -type f -newer "$WAR" \
            \( -name '*.java' -o -name '*.kt' -o -name '*.xml' -o -name '*.properties' \) -print -quit)" ]; then
        mvn -B -q -Dmaven.test.skip=true package
        touch "$WAR"
    fi
    EF_AGENT_LIBS="$WAR/WEB-INF/lib/*:target/agent-lib/*"
fi
EF_ROOT=${EF_ROOT:-$PWD/target/agentroot}
EF_CONF_ROOT=${EF_CONF_ROOT:-$PWD/target/agentconf}
EF_DATA_ROOT=${EF_DATA_ROOT:-$PWD/target/efdata}
EF_LOGDIR=${EF_LOGDIR:-$PWD/target/agentlogs}

mkdir -p "$EF_ROOT" "$EF_CONF_ROOT" "$EF_DATA_ROOT" "$EF_LOGDIR"
cp -r efroot/. "$EF_ROOT"
jar cf "$EF_ROOT/agent/raldanor-agent.jar" -C target/classes .

# $EF_ROOT/agent holds commons-logging.properties (commons-logging to the agent's log)
exec java -DEF_ROOT="$EF_ROOT" -DEF_CONF_ROOT="$EF_CONF_ROOT" -DEF_DATA_ROOT="$EF_DATA_ROOT" -DEF_LOGDIR="$EF_LOGDIR" \
    -Djava.security.policy="$EF_ROOT/conf/agent.policy" "$@" \
    -cp "$EF_ROOT/agent:$EF_ROOT/agent/raldanor-agent.jar:$EF_AGENT_LIBS" com.raldanor.agent.AgentServer
