public final class Pickup extends Actor {
}
