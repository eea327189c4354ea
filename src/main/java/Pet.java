public final class Pet extends Actor {
}
