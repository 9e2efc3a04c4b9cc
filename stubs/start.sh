#!/usr/bin/env bash
# Builds the plugin and the stand-ins, lays out target/run with plugins/BungeeSkype.jar and the stand-in
# proxy's config.yml, and starts the stand-in BungeeCord proxy there with only the stand-ins and the two
# libraries on its classpath. Type proxy commands, or Skype users' actions (@say, @call, ...); end with Ctrl-D.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
mkdir -p target/run/plugins
cp target/BungeeSkype.jar target/run/plugins/
cp stubs/config.yml target/run/
cd target/run
exec java -cp "../BungeeSkype-stubs.jar:$(cat ../classpath.txt)" standin.ProxyStandIn
