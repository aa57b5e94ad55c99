package app.elveto.launcher
