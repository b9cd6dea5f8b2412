# Sourced by .ci/run and the start scripts (as root): creates the unprivileged user `efuser` with a
# home and a Maven repository it can write (seeded from root's to save downloads).
EF_USER_NAME=efuser
if [ "$(id -u)" = 0 ]; then
    id "$EF_USER_NAME" >/dev/null 2>&1 || useradd -m -s /bin/bash "$EF_USER_NAME"
    EF_USER_HOME=$(getent passwd "$EF_USER_NAME" | cut -d: -f6)
    if [ ! -d "$EF_USER_HOME/.m2/repository" ]; then
        mkdir -p "$EF_USER_HOME/.m2"
        if [ -d /root/.m2/repository ]; then cp -r /root/.m2/repository "$EF_USER_HOME/.m2/"; fi
        chown -R "$EF_USER_NAME": "$EF_USER_HOME/.m2"
    fi
fi
